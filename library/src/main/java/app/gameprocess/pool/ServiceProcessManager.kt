/*
 * Hands out eight fixed game-service slots, each with its own service class and receiver class,
 * and records the taken slots in usedSlots. A shared counter proposes candidates round-robin by %
 * 8. allocateService claims the first free one, startService also starts that slot's service with
 * any crash-protect config, and stopService broadcasts a stop to the slot's receiver and frees it.
 * Liveness comes from the running-process list, where a slot's process name carries a marker
 * followed by the slot digit. releaseDeadSlots uses that list to reclaim slots whose process is
 * gone once the pool fills. preCreateServices and awakeServices only wake receivers and claim
 * nothing.
 */
package app.gameprocess.pool

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import app.process.bridge.ServiceSlot
import app.unity.launcher.LauncherLog
import com.garvitor.unity3d.mul.GameServiceCrashHandler
import com.garvitor.unity3d.mul.service.UnityGameService1
import com.garvitor.unity3d.mul.service.UnityGameService2
import com.garvitor.unity3d.mul.service.UnityGameService3
import com.garvitor.unity3d.mul.service.UnityGameService4
import com.garvitor.unity3d.mul.service.UnityGameService5
import com.garvitor.unity3d.mul.service.UnityGameService6
import com.garvitor.unity3d.mul.service.UnityGameService7
import com.garvitor.unity3d.mul.service.UnityGameService8
import com.garvitor.unity3d.mul.service.UnityReceiver1
import com.garvitor.unity3d.mul.service.UnityReceiver2
import com.garvitor.unity3d.mul.service.UnityReceiver3
import com.garvitor.unity3d.mul.service.UnityReceiver4
import com.garvitor.unity3d.mul.service.UnityReceiver5
import com.garvitor.unity3d.mul.service.UnityReceiver6
import com.garvitor.unity3d.mul.service.UnityReceiver7
import com.garvitor.unity3d.mul.service.UnityReceiver8
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

object ServiceProcessManager {

    /**
     * Starts at 1 so the first allocation lands on slot 1. Only allocateService advances it; the
     * other readers just take its current value.
     */
    @JvmField
    val serviceCounter = AtomicInteger(1)
    /**
     * Holds slot numbers 1 to 8, not counter values. It is a copy-on-write set, so unlocked
     * readers such as hasFreeSlot and releaseDeadSlots can run while a slot is being claimed.
     */
    @JvmField
    val usedSlots = CopyOnWriteArraySet<Int>()

    @Synchronized
    fun startService(context: Context): ServiceSlot {
        val serviceSlot = allocateService(context)
        val intent = Intent(context, serviceSlot.serviceClazz)  // 直接启动 Service
        // The crashProtect extra is added only when a provider exists and returns a config.
        GameServiceCrashHandler.crashProtectConfigProvider?.getConfig()?.let {
            intent.putExtra("crashProtect", it)
        }
        context.startService(intent)
        // The escaped dollar prints a literal one, so slot 3 logs as $3.
        LauncherLog.logInfo("GameServiceManager", "Start new service \$${serviceSlot.serviceId}")
        return serviceSlot
    }

    fun preCreateServices(context: Context, count: Int) {
        // The counter is only read here, so pre-creating uses up no ids.
        val baseId = serviceCounter.get()
        // A count of zero or less wakes nothing. With the counter at 5 and count 3, ids 5, 6 and 7
        // are tried.
        if (count > 0) {
            for (i in 0 until count) {
                preCreateService(context, baseId + i)
            }
        }
    }

    @Synchronized
    fun getService(context: Context): ServiceSlot {
        val serviceSlot = allocateService(context)
        LauncherLog.logInfo("GameServiceManager", "get new service \$${serviceSlot.serviceId}")
        return serviceSlot
    }

    fun awakeServices(context: Context, count: Int) {
        // Like preCreateServices, this does not advance the counter. Each id maps to its slot by
        // % 8, as in allocateService.
        val baseId = serviceCounter.get()
        if (count > 0) {
            for (i in 0 until count) {
                // Nothing here checks usedSlots or running processes. With the counter at 7 and
                // count 3, ids 7, 8 and 9 wake receivers 7, 8 and 1.
                val (receiverClass, id) = getReceiverPair((baseId + i) % 8)
                LauncherLog.logDebug("GameServiceManager", "awake service $id")
                val awakeIntent = Intent(context, receiverClass)
                context.applicationContext.sendBroadcast(awakeIntent)
            }
        }
    }

    fun stopService(context: Context, serviceId: Int) {
        // serviceId is a slot number, since getReceiverPair and usedSlots use it directly. A
        // negative one, or a slot with no live process, gets no stop broadcast.
        if (serviceId >= 0 && isServiceRunning(context, serviceId)) {
            LauncherLog.logInfo("GameServiceManager", "stop service: $serviceId")
            val intent = Intent(context, getReceiverPair(serviceId).first)
            // The receiver is told to stop its service instead of calling stopService directly.
            intent.putExtra("forceStop", true)
            context.sendBroadcast(intent)
        }
        // The slot is freed even when no stop broadcast was sent.
        usedSlots.remove(serviceId)
    }

    /**
     * Lists the slot digits of the running game processes. A query failure or a null process list
     * gives an empty list.
     */
    fun getRunningGameIndexes(context: Context): ArrayList<Int> {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val indexes = ArrayList<Int>()
        
        try {
            val runningApps = activityManager.runningAppProcesses
            for (appProcess in runningApps) {
                if (appProcess.processName.contains("hiyoGame")) {
                    try {
                        val parts = appProcess.processName.split("hiyoGame")
                        // Only a single-character suffix counts, so "…hiyoGame3" gives 3. A
                        // non-digit suffix throws and that process is skipped.
                        if (parts[1].length == 1) {
                            indexes.add(parts[1].toInt())
                        }
                    } catch (e: Throwable) {
                    }
                }
            }
        } catch (e: Throwable) {
        }
        
        return indexes
    }

    fun isServiceRunning(context: Context, serviceId: Int): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return try {
            // A query failure is reported as not running.
            activityManager.runningAppProcesses.any { 
                it.processName.contains(":hiyoGame$serviceId") 
            }
        } catch (e: Throwable) {
            false
        }
    }

    fun hasFreeSlot(): Boolean {
        // The pool holds 8 slots, so it is full at 8 entries.
        val hasSlot = usedSlots.size != 8
        if (!hasSlot) {
            LauncherLog.logError("GameServiceManager", "Can't start new service, Please check game recycler")
        }
        return hasSlot
    }

    fun allocateService(context: Context): ServiceSlot {
        // Each call takes a distinct counter value, and a skipped slot still uses one up. The
        // value maps to a slot by % 8, with 0 going to slot 8: id 9 gives slot 1, id 16 gives slot
        // 8.
        val serviceId = serviceCounter.getAndIncrement()
        // The lock covers only the slot mapping; the check and claim below rely on the caller's
        // lock in startService and getService.
        val serviceInfo = synchronized(this) {
            when (serviceId % 8) {
                1 -> UnityGameService1::class.java to 1
                2 -> UnityGameService2::class.java to 2
                3 -> UnityGameService3::class.java to 3
                4 -> UnityGameService4::class.java to 4
                5 -> UnityGameService5::class.java to 5
                6 -> UnityGameService6::class.java to 6
                7 -> UnityGameService7::class.java to 7
                else -> UnityGameService8::class.java to 8
            }
        }
        
        val slotId = serviceInfo.second
        // The retry moves on to the next counter value. Only when every slot is taken are dead
        // slots freed first, here, so a slot handed out earlier whose process is still starting
        // stays taken while others are free. A pool with no dead slot throws.
        if (usedSlots.contains(slotId)) {
            if (!hasFreeSlot()) {
                releaseDeadSlots(context)
                check(hasFreeSlot()) { "game process pool full" }
            }
            // Counter at 3 with slot 3 taken and slot 4 free: this call used 3, the retry takes 4
            // and returns slot 4, leaving the counter at 5. Some slot is free and eight
            // consecutive values cover all slots, so the retries end within eight steps as long as
            // no other thread claims a slot.
            return allocateService(context)
        }
        
        usedSlots.add(slotId)
        return ServiceSlot(slotId, serviceInfo.first)
    }

    /**
     * Wakes the receiver of the first suitable slot from serviceId on, without claiming it.
     */
    fun preCreateService(context: Context, serviceId: Int) {
        if (!hasFreeSlot()) {
            releaseDeadSlots(context)
            if (!hasFreeSlot()) {
                LauncherLog.logError("GameServiceManager", "game process pool full")
                return
            }
        }
        
        // A serviceId of 10 gives slot 2, and 16 gives slot 8. If the slot is taken or its process
        // is alive, the next id is tried.
        val slotId = getReceiverPair(serviceId % 8).second
        if (usedSlots.contains(slotId) || isServiceRunning(context, slotId)) {
            preCreateService(context, serviceId + 1)
        } else {
            val (receiverClass, _) = getReceiverPair(slotId)
            val awakeIntent = Intent(context, receiverClass)
            // The slot is never added to usedSlots, so allocateService can still hand it out.
            context.applicationContext.sendBroadcast(awakeIntent)
            LauncherLog.logInfo("GameServiceManager", "pre create service ${receiverClass.name}")
        }
    }

    /**
     * Only 1..7 get their own receiver; any other value, including 0 and ids above 8, maps to
     * receiver 8.
     */
    fun getReceiverPair(serviceId: Int): Pair<Class<*>, Int> {
        return when (serviceId) {
            1 -> UnityReceiver1::class.java to 1
            2 -> UnityReceiver2::class.java to 2
            3 -> UnityReceiver3::class.java to 3
            4 -> UnityReceiver4::class.java to 4
            5 -> UnityReceiver5::class.java to 5
            6 -> UnityReceiver6::class.java to 6
            7 -> UnityReceiver7::class.java to 7
            else -> UnityReceiver8::class.java to 8
        }
    }

    // Frees the pool slots whose game process is no longer running.
    fun releaseDeadSlots(context: Context) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Every slot starts out as dead and is cleared only when a matching process is seen. If
        // the process query throws, all 8 slots are freed.
        val deadSlots = (1..8).iterator().asSequence().toMutableSet()
        
        try {
            val runningApps = activityManager.runningAppProcesses
            for (appProcess in runningApps) {
                if (appProcess.processName.contains("hiyoGame")) {
                    try {
                        val parts = appProcess.processName.split("hiyoGame")
                        if (parts[1].length == 1) {
                            deadSlots.remove(parts[1].toInt())
                        }
                    } catch (e: Throwable) {
                    }
                }
            }
        } catch (e: Throwable) {
            LauncherLog.logErrorWithCause("GameServiceManager", "check process error", e)
        }
        
        // With usedSlots {1, 3, 5} and processes seen only for 1 and 5, deadSlots ends as {2, 3,
        // 4, 6, 7, 8} and usedSlots becomes {1, 5}. Slots that were never used are unaffected.
        usedSlots.removeAll(deadSlots)
    }
}
