/*
 * Robolectric tests of the pool of game service processes. Slot n, from 1 to 8, is the service
 * UnityGameService<n> and is woken or force-stopped by a broadcast to UnityReceiver<n>. A slot
 * counts as alive when ActivityManager lists a process named after the package plus :hiyoGame<n>.
 * Each test sets which processes are alive, starts games through a fake bridge, and reads
 * broadcasts, started or bound services and the shared usedSlots set. The pool's state is static,
 * so reset() clears it before every test.
 */
package com.garvitor.unity3d.mul.service

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.os.Process
import app.gameprocess.pool.ServiceProcessManager
import app.process.bridge.GameProcessBridge
import app.unity.launcher.MainDispatcher
import app.unity.launcher.StageChangeListener
import com.garvitor.unity3d.UnityPlayBridge
import com.garvitor.unity3d.mul.GameServiceCrashHandler
import game.watchdog.idle.IdleWatchDog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowProcess
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GameServiceManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<Activity>

    /** The launcher's side of the pool: its connection, its game id, and its stage observers. */
    private class Bridge(private val id: String? = "g1") : GameProcessBridge {
        val observers = mutableListOf<StageChangeListener>()
        // This connection does nothing, because the tests only check that it is the one bound.
        private val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        override fun getRealConnection() = conn
        override fun getGameId() = id
        override fun addGameStageObserver(callback: StageChangeListener) { observers.add(callback) }
        override fun getSubProcessStat() = null
        // Reporting stage 0 to every observer is how these tests end a game.
        fun destroy() = observers.forEach { it.onStageChange(0) }
    }

    @Before
    fun reset() {
        ServiceProcessManager.serviceCounter.set(1)
        ServiceProcessManager.usedSlots.clear()
        (GameServiceManager::class.java.getDeclaredField("services").apply { isAccessible = true }
            .get(null) as MutableList<*>).clear()
        GameServiceManager.setGameProcessPoolStrategy(null)
        GameServiceManager.setKeepAliveServiceCount(2)
        GameServiceCrashHandler.crashProtectConfigProvider = null
        UnityPlayBridge.getUnityPlayer()?.destroyed = false
        alive()
        GameServiceManager.registerLifecycleCallbacks(app)
        controller = Robolectric.buildActivity(Activity::class.java).setup()
    }

    /**
     * Replaces the whole process list, so alive() with no ids marks every slot dead.
     */
    private fun alive(vararg ids: Int) = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        .setProcesses(ids.map { ActivityManager.RunningAppProcessInfo().apply { processName = "${app.packageName}:hiyoGame$it" } })

    private fun start(b: GameProcessBridge) = GameServiceManager.startService(controller.get(), b)

    /** Broadcasts sent since the last call, as receiver name plus " forceStop" when asked to stop. */
    private fun receivers(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).broadcastIntents.map {
            it.component!!.className.substringAfterLast('.') + if (it.getBooleanExtra("forceStop", false)) " forceStop" else ""
        }.also { shadowOf(app).clearBroadcastIntents() }
    }

    /** What ForceStopReceiver's killProcess did: destroyed this process's player, or killed the process. */
    private fun killed() = UnityPlayBridge.getUnityPlayer()?.destroyed ?: ShadowProcess.wasKilled(Process.myPid())

    /** Runs the worker's due tasks, then some main-thread work after which the main thread goes idle. */
    private fun drain() {
        val latch = CountDownLatch(1)
        MainDispatcher.postToWorker { latch.countDown() }
        latch.await(5, TimeUnit.SECONDS)
        MainDispatcher.getMainHandler().post {}
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Services started or bound since the last call (Robolectric records a bind as a start too). */
    private fun started() = shadowOf(app).allStartedServices.map { it.component!!.className.substringAfterLast('.') }
        .also { shadowOf(app).clearStartedServices() }

    @Test
    fun initAndPreCreateWakeProcessesUpToKeepAliveCount() {
        // A count of 2 wakes slots 1 and 2 with plain broadcasts and no force stop.
        GameServiceManager.initGameService(app, 2)
        assertEquals(listOf("UnityReceiver1", "UnityReceiver2"), receivers())
        assertFalse(killed())
        alive(1, 2)
        assertEquals(1, start(Bridge()))
        GameServiceManager.setKeepAliveServiceCount(1)
        GameServiceManager.preCreateGameService(app)
        // Slot 1 holds a game and slot 2 is alive and idle. That meets a keep-alive count of 1, so
        // nothing is woken. At a count of 2 the pool is one short, so slot 3 is woken.
        assertEquals(emptyList<String>(), receivers())
        GameServiceManager.setKeepAliveServiceCount(2)
        GameServiceManager.preCreateGameService(app)
        assertEquals(listOf("UnityReceiver3"), receivers())
    }

    @Test
    fun startServiceReusesAliveIdleSlotElseStartsNextAndBinds() {
        GameServiceCrashHandler.setCrashProtectConfig(object : GameServiceCrashHandler.IGameCrashProtectConfigProvider {
            override fun getConfig() = "cfg"
        })
        val a = Bridge()
        assertEquals(1, start(a))
        // peekNextStartedService reads the oldest record, here the start, without removing it, so
        // started() still lists it.
        assertEquals("cfg", shadowOf(app).peekNextStartedService().getStringExtra("crashProtect"))
        assertEquals(listOf("UnityGameService1", "UnityGameService1"), started())
        assertTrue(shadowOf(app).boundServiceConnections.contains(a.realConnection))
        a.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // Moving to another activity: the first one's stop comes after the next one resumed.
        controller.pause()
        val next = Robolectric.buildActivity(Activity::class.java).setup()
        controller.stop()
        val b = Bridge()
        assertEquals(2, start(b))
        // Slot 1 was left idle, but its process is not alive, so it is skipped and no longer
        // counted as used.
        assertFalse(ServiceProcessManager.usedSlots.contains(1))
        assertEquals(listOf("UnityGameService2", "UnityGameService2"), started())
        b.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        alive(2)
        // Slot 2 is now alive and idle, so it is reused with only a bind.
        assertEquals(2, start(Bridge()))
        assertEquals(listOf("UnityGameService2"), started())
        next.pause()
        val bg = Bridge()
        assertEquals(3, start(bg))
        // In background only the bind is made, and it carries the crash-protect config.
        assertEquals("cfg", shadowOf(app).peekNextStartedService().getStringExtra("crashProtect"))
        assertEquals(listOf("UnityGameService3"), started())
        assertTrue(shadowOf(app).boundServiceConnections.contains(bg.realConnection))
    }

    @Test
    fun destroyedGameReleasesSlotAboveKeepAliveElseSlotTurnsIdle() {
        GameServiceManager.setKeepAliveServiceCount(1)
        alive(1, 2)
        val a = Bridge()
        val b = Bridge()
        assertEquals(1, start(a))
        assertEquals(2, start(b))
        a.destroy()
        // With two slots in use and a keep-alive count of 1, the first game to end gives up its
        // slot and receiver 1 is told to force-stop.
        assertEquals(listOf("UnityReceiver1 forceStop"), receivers())
        // The receiver runs in the test process, so its kill lands here: the player is destroyed
        // or, without one, this process is marked killed.
        assertTrue(killed())
        b.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // The last game's slot stays idle with no broadcast, and the next game reuses it.
        assertEquals(emptyList<String>(), receivers())
        assertEquals(2, start(Bridge()))
    }

    @Test
    fun idleWatchDogRecyclesDeadSlotsOnIdleAndEvery30sUntilStopped() {
        val dog = IdleWatchDog()
        for (id in 1..3) {
            alive(id)
            val b = Bridge()
            assertEquals(id, start(b))
            b.destroy()
            alive()
            if (id == 3) dog.stop()
            // Round one only starts the dog. Later rounds move the main clock on by 30 s to reach
            // its periodic check. Round three never gets that check because the dog is stopped, so
            // slot 3 stays used.
            if (id == 1) dog.start() else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            drain()
            drain()
            // Each slot's process is dead by now, so any run of the check frees it.
            assertEquals(id == 3, ServiceProcessManager.usedSlots.contains(id))
        }
    }

    @Test
    fun slotIdsWrapBy8AndSkipUsedOrLiveSlots() {
        ServiceProcessManager.serviceCounter.set(8)
        ServiceProcessManager.usedSlots.add(2)
        alive(2)
        // From 8 the next id wraps to 1, slot 2 is skipped as used, and 3 follows.
        assertEquals(listOf(8, 1, 3), List(3) { ServiceProcessManager.allocateService(app).serviceId })
        drain()
        // Slots just handed out stay taken while their processes start.
        assertEquals(setOf(1, 2, 3, 8), ServiceProcessManager.usedSlots.toSet())
        ServiceProcessManager.usedSlots.removeAll(setOf(1, 3, 8))
        // The expected broadcasts fit this trace: 10 wraps to slot 2, which is used and alive, so
        // 3 is woken. Then 16 wraps to 8, now used, so 1 is woken. awakeServices then wakes 4 and
        // 5.
        ServiceProcessManager.preCreateService(app, 10)
        ServiceProcessManager.usedSlots.add(8)
        ServiceProcessManager.preCreateService(app, 16)
        ServiceProcessManager.awakeServices(app, 2)
        assertEquals(listOf("UnityReceiver3", "UnityReceiver1", "UnityReceiver4", "UnityReceiver5"), receivers())
        ServiceProcessManager.usedSlots.addAll(1..8)
        alive(1, 2, 3, 4, 5, 6, 7)
        // Every slot is marked used, but slot 8's process is dead, so allocation takes it back.
        assertEquals(8, ServiceProcessManager.allocateService(app).serviceId)
        alive(1, 2, 3, 4, 5, 6, 7, 8)
        // With all eight slots used and alive, pre-creating wakes nothing and allocation throws
        // IllegalStateException.
        ServiceProcessManager.preCreateService(app, 1)
        assertEquals(emptyList<String>(), receivers())
        assertThrows(IllegalStateException::class.java) { ServiceProcessManager.allocateService(app) }
    }

    @Test
    fun strategyPicksNeverUsedSlotsAndRecyclesByUseCountOrException() {
        // Recycle a slot after its second use, give game id fresh a slot that never held a game,
        // and recycle on exceptions of type 1.
        GameServiceManager.setGameProcessPoolStrategy(object : GameProcessPoolStrategy {
            override fun needRecycleProcess(gameId: String, useCount: Int) = useCount >= 2
            override fun needStartNewProcess(gameId: String) = gameId == "fresh"
            override fun needRecycleWhenGetException(type: Int, location: String?, message: String?, content: String?) =
                type == 1
        })
        alive(1, 2, 3)
        repeat(2) {
            val b = Bridge()
            assertEquals(1, start(b))
            b.destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The second game to end on slot 1 brings its use count to 2, so slot 1 is force-stopped
        // and slot 4 is woken.
        assertEquals(listOf("UnityReceiver1 forceStop", "UnityReceiver4"), receivers())
        val used = Bridge()
        assertEquals(2, start(used))
        used.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // Slot 2 has held a game, so fresh skips it for slot 3, which is alive and never used.
        assertEquals(3, start(Bridge("fresh")))
        GameServiceManager.getNewGameException(0, null, null, null, 3)
        // Type 0 is not recycled, so nothing is sent.
        assertEquals(emptyList<String>(), receivers())
        GameServiceManager.getNewGameException(1, null, null, null, 3)
        // Type 1 force-stops slot 3 and wakes slot 4, which is not alive.
        assertEquals(listOf("UnityReceiver3 forceStop", "UnityReceiver4"), receivers())
    }

    @Test
    fun crashAndActivityDestroyForceStopOnlyRunningProcesses() {
        GameServiceManager.setKeepAliveServiceCount(1)
        alive(1)
        assertEquals(1, start(Bridge()))
        assertEquals(2, start(Bridge()))
        GameServiceManager.onGameProcessCrash(2)
        // A crash on slot 2, whose process is not running, only frees the slot, with no broadcast
        // and no kill.
        assertFalse(ServiceProcessManager.usedSlots.contains(2))
        assertEquals(emptyList<String>(), receivers())
        assertFalse(killed())
        GameServiceManager.onGameProcessCrash(1)
        // Slot 1 is running, so its crash sends a force stop, and slot 3 is woken.
        assertEquals(listOf("UnityReceiver1 forceStop", "UnityReceiver3"), receivers())
        alive(3)
        assertEquals(3, start(Bridge()))
        controller.pause().stop().destroy()
        // Destroying the last activity force-stops the running slot 3. distinct() folds any
        // repeated stop into one.
        assertEquals(listOf("UnityReceiver3 forceStop"), receivers().distinct())
    }
}
