/*
 * Manages a pool of game service processes: it reuses an idle one, starts a new one when needed,
 * and recycles dead or surplus ones. startService scans the shared services list and marks records
 * whose process no longer runs as Stopped. It then claims an Idle record, or adds a new one from
 * ServiceProcessManager, binds the launcher's connection and attaches a StageObserver. When the
 * observer sees stage 0, it either releases the record or posts it back to Idle on the main
 * thread. The lifecycle callbacks, registered by every entry point, track whether the app is in
 * the background, and that decides whether a new process is started or only taken as inactive. The
 * optional pool strategy can narrow reuse to records with zero refCount, recycle on exceptions, or
 * recycle when a game ends.
 */
package com.garvitor.unity3d.mul.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import app.gameprocess.pool.ServiceProcessManager
import app.process.bridge.GameProcessBridge
import app.process.bridge.ProcessState
import app.process.bridge.ServiceSlot
import app.unity.launcher.LauncherLog
import app.unity.launcher.MainDispatcher
import app.unity.launcher.StageChangeListener
import com.garvitor.unity3d.mul.GameServiceCrashHandler
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 游戏服务进程管理
 **/
object GameServiceManager : Application.ActivityLifecycleCallbacks {
    private const val TAG = "GameServiceManager"

    //应用上下文
    private var appContext: Context? = null

    //是否处于后台
    @Volatile
    private var isInBackground = false

    //最近恢复的页面
    private var lastResumed: WeakReference<Activity>? = null

    //进程管理
    private val services = CopyOnWriteArrayList<ServiceSlot>()

    /**
     * Target pool size, compared with services.size when pre-creating processes, when topping up
     * after a release and when deciding to recycle at game end.
     */
    private var keepAliveServiceCount = 2

    /**
     * Synchronized on the object so two launchers cannot claim the same Idle record at once;
     * shouldRecycleService shares this lock. Returns the serviceId of the claimed record.
     */
    @Synchronized
    internal fun startService(context: Context, launcher: GameProcessBridge): Int {
        // Saves the application context that onGameProcessCrash, checkProcessAlive and
        // recycleAvailableServices later rely on.
        registerLifecycleCallbacks(context)

        // If the strategy allows this game, only a record with zero refCount qualifies; otherwise
        // any IdleState record does.
        val allowsGame = launcher.gameId?.let { poolStrategy?.needStartNewProcess(it) } == true

        // 查找可用的空闲服务进程
        val found = services.firstOrNull {
            // firstOrNull stops at the first match, so only records checked before it are marked
            // Stopped when their process is dead.
            if (!ServiceProcessManager.isServiceRunning(context, it.serviceId)) {
                it.state = ProcessState.StoppedState
            }
            it.state == ProcessState.IdleState && if (allowsGame) it.refCount.get() == 0 else true
        }
        // Runs after the search so dead records marked during the scan are removed; the found
        // record is IdleState and stays.
        recycleAvailableServices()

        // Asked once, for both the start and the bind intent.
        val crashProtect = GameServiceCrashHandler.crashProtectConfigProvider?.getConfig()
        // With no qualifying record, a new one is taken from ServiceProcessManager under its lock.
        // In the background, its service is not started and it is marked inactive, so
        // shouldRecycleService returns false for it.
        val slot = found ?: run {
            val newSlot = if (isInBackground) {
                synchronized(ServiceProcessManager) {
                    ServiceProcessManager.getService(context)
                }.apply {
                    active = false
                }
            } else {
                synchronized(ServiceProcessManager) {
                    ServiceProcessManager.getService(context).also {
                        //启动新的服务进程
                        val startIntent = Intent(context, it.serviceClazz)
                        crashProtect?.also { config ->
                            startIntent.putExtra("crashProtect", config)
                        }
                        context.startService(startIntent)
                        LauncherLog.logInfo(TAG, "Start new service $" + it.serviceId)
                    }
                }
            }
            services.add(newSlot)
            newSlot
        }
        LauncherLog.logInfo(TAG, "Found available service ${slot.serviceClazz.name}")

        val bindIntent = Intent(context, slot.serviceClazz)
        // The bind intent carries the same crash-protect config, for the background path that
        // skipped startService.
        crashProtect?.also { config ->
            bindIntent.putExtra("crashProtect", config)
        }
        // BIND_AUTO_CREATE brings the service up even on the background path, where no
        // startService call was made.
        context.bindService(bindIntent, launcher.realConnection, Context.BIND_AUTO_CREATE)
        LauncherLog.logInfo(TAG, "bind service ${slot.serviceId}")

        // Only an IdleState record can be claimed; any other state throws.
        if (slot.state == ProcessState.IdleState) {
            //标记为运行中
            slot.refCount.getAndIncrement()
            slot.state = ProcessState.RunningState
            launcher.addGameStageObserver(
                StageObserver(slot, launcher, context)
            )
            // The observer keeps this exact record and launcher, so stage 0 later releases it or
            // returns it to Idle.
            return slot.serviceId
        } else {
            throw RuntimeException("setGameRunning error")
        }
    }

    /**
     * Handles a reported game exception. It returns at once unless a strategy is set and asks for
     * recycling for this type, location, message and content.
     */
    internal fun getNewGameException(
        type: Int,
        location: String?,
        message: String?,
        content: String?,
        serviceId: Int?
    ) {
        poolStrategy?.takeIf { it.needRecycleWhenGetException(type, location, message, content) }
            ?: return

        LauncherLog.logWarn(TAG, "getNewGameException and recycle process")
        // A null serviceId marks nothing, but other Stopped records are still recycled.
        services.firstOrNull { serviceId != null && it.serviceId == serviceId }?.apply {
            state = ProcessState.StoppedState
        }
        recycleAvailableServices()
    }

    internal fun unbindService(context: Context, conn: ServiceConnection, serviceId: Int) {
        context.unbindService(conn)
        LauncherLog.logInfo(TAG, "Unbind service $serviceId")
    }

    /**
     * Only changes the target; unlike initGameService it pre-creates nothing.
     */
    fun setKeepAliveServiceCount(keepAliveServiceCount: Int) {
        this.keepAliveServiceCount = keepAliveServiceCount
    }

    //预创建服务进程至保活数量
    fun preCreateGameService(context: Context) {
        registerLifecycleCallbacks(context)
        // Example: a target of 2 with 0 records asks for 2 processes, while 3 records give a diff
        // of -1 and nothing is created.
        val diff = keepAliveServiceCount - services.size
        if (diff > 0) {
            ServiceProcessManager.preCreateServices(context.applicationContext, diff)
        }
    }

    /**
     * @param keepAliveServiceCount 保活的服务进程
     */
    fun initGameService(context: Context, keepAliveServiceCount: Int = 2) {
        registerLifecycleCallbacks(context)
        this.keepAliveServiceCount = keepAliveServiceCount
        val diff = keepAliveServiceCount - services.size
        if (diff > 0) {
            ServiceProcessManager.preCreateServices(context.applicationContext, diff)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        isInBackground = false
    }

    override fun onActivityResumed(activity: Activity) {
        isInBackground = false
        lastResumed = WeakReference(activity)
    }

    /**
     * Pausing counts as background until the next start or resume clears it.
     */
    override fun onActivityPaused(activity: Activity) {
        isInBackground = true
    }

    override fun onActivityStopped(activity: Activity) {
        // An activity left behind stops after the next one resumed; only the last resumed one's
        // stop sends the app to the background.
        if (lastResumed?.get() === activity) {
            isInBackground = true
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    /**
     * Each destroyed activity asks ServiceProcessManager to stop every listed process. The records
     * themselves stay in services with their state unchanged.
     */
    override fun onActivityDestroyed(activity: Activity) {
        val ctx = activity.applicationContext
        LauncherLog.logWarn(TAG, "KillAllServices")
        services.forEach {
            ServiceProcessManager.stopService(ctx, it.serviceId)
        }
    }

    //处理游戏闪退的信息
    fun onGameProcessCrash(serviceId: Int?) {
        // A null id is ignored. A matched record is marked Stopped and released at once with the
        // saved context; if no context has been saved, it is only removed from the list.
        serviceId ?: return
        services.firstOrNull { it.serviceId == serviceId }?.apply {
            state = ProcessState.StoppedState
            releaseService(this, appContext)
        }
    }

    /**
     * Marks the services whose process is gone as finished and recycles them.
     */
    fun checkProcessAlive() {
        // Before any registration has saved a context, this does nothing.
        val context = appContext ?: return
        services.forEach {
            if (!ServiceProcessManager.isServiceRunning(context, it.serviceId)) {
                it.state = ProcessState.StoppedState
            }
        }
        recycleAvailableServices()
    }

    fun recycleAvailableServices() {
        // The filter works on a copy, so releaseService removing records during the loop does not
        // disturb iteration. With a null appContext, records are removed but not stopped, and no
        // top-up happens.
        services.filter { it.state == ProcessState.StoppedState }.takeIf { it.isNotEmpty() }
            ?.forEach {
                releaseService(it, appContext)
            }
    }

    /**
     * Removes the record and, given a context, stops its process. It then pre-creates one process
     * if the pool is below the target, or at the target with every remaining record Idle. Example:
     * with a target of 2 and three records, releasing one leaves 2; if both are Idle one more is
     * created, but if one is Running none is.
     */
    internal fun releaseService(slot: ServiceSlot, context: Context?) {
        services.remove(slot)
        context?.let {
            ServiceProcessManager.stopService(it, slot.serviceId)
            if (services.size < keepAliveServiceCount || (services.size == keepAliveServiceCount && allServicesIdle())) {
                ServiceProcessManager.preCreateServices(context.applicationContext, 1)
            }
        }
    }
    //空闲服务
    internal fun allServicesIdle(): Boolean {
        return services.all { it.state == ProcessState.IdleState }
    }

    internal fun registerLifecycleCallbacks(context: Context) {
        appContext = context.applicationContext
        // Failure, such as a context that is not an Application, is ignored. Unregistering first
        // keeps a single registration however often this runs.
        kotlin.runCatching {
            val app = context.applicationContext as Application
            app.unregisterActivityLifecycleCallbacks(this)
            app.registerActivityLifecycleCallbacks(this)
        }
    }

    /**
     * Only active records can be recycled. With no gameId, no strategy, or a strategy that
     * declines for the current refCount, it recycles only when the pool exceeds the target and
     * some record is not Idle. For example, a target of 2 with 3 records, one Running, gives true.
     * A matching strategy always gives true.
     */
    @Synchronized
    fun shouldRecycleService(slot: ServiceSlot, gameId: String?): Boolean {
        if (slot.active) {
            val sId = slot.serviceId

            val strategy = poolStrategy

            if (gameId.isNullOrEmpty() || strategy == null || !strategy.needRecycleProcess(gameId, slot.refCount.get())) {
                val recycle = services.size > keepAliveServiceCount && (!allServicesIdle())
                LauncherLog.logInfo(
                    TAG,
                    "Recycle Game Process ${recycle} and sId:$sId gameId:$gameId"
                )
                return recycle
            }else{
                LauncherLog.logInfo(TAG, "match config and recycle service:$sId gameId:$gameId")
                return true
            }

        } else {
            return false
        }
    }

    /**
     * Listens to the stage changes of one claimed record and its launcher. Only stage 0 is acted
     * on; every other stage is ignored.
     */
    class StageObserver(
        private val slot: ServiceSlot,
        private val launcher: GameProcessBridge,
        private val context: Context
    ) : StageChangeListener {
        override fun onStageChange(stage: Int) {
            when (stage) {
                // 游戏已销毁
                0 -> {
                    if (shouldRecycleService(
                            slot,
                            launcher.gameId
                        )
                    ) {
                        // Release runs on the calling thread, while the reset to Idle is posted to
                        // the main handler and runs later.
                        releaseService(slot, context)
                    } else {
                        MainDispatcher.getMainHandler().post {
                            onGameDestroyed(slot)
                        }
                    }
                }
            }
        }

        companion object {
            fun onGameDestroyed(record: ServiceSlot) {
                LauncherLog.logInfo(TAG, "onGameDestroyed")
                // A Stopped record stays Stopped so recycling removes it; otherwise it becomes
                // claimable again.
                if (record.state != ProcessState.StoppedState) {
                    record.state = ProcessState.IdleState
                }
            }
        }
    }

    /**
     * While null, startService accepts any Idle record, exceptions never trigger recycling, and
     * recycling at game end depends only on pool size and idleness.
     */
    private var poolStrategy: GameProcessPoolStrategy? = null

    fun setGameProcessPoolStrategy(strategy: GameProcessPoolStrategy?) {
        poolStrategy = strategy
    }

}
