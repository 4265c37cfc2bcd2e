package com.garvitor.mul.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import app.unity.core.ServiceProcessManager
import app.unity.common.GameLauncher
import app.unity.common.Logger
import app.unity.common.MainThreadExecutor
import app.unity.process.GameProcessPoolStrategy
import app.unity.process.ProcessRecord
import app.unity.process.ProcessState
import com.garvitor.mul.GameServiceCrashHandler
import com.garvitor.unity3d.AbsUnityGameLauncher
import com.garvitor.unity3d.UnityMainProcessLauncher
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

    //进程管理
    private val services = CopyOnWriteArrayList<ProcessRecord>()

    private var keepAliveServiceCount = 2

    @Synchronized
    internal fun startService(context: Context, gameId: String, launcher: UnityMainProcessLauncher): Int {
        registerLifecycleCallbacks(context)

        // If the strategy allows this game, only a record with zero refCount qualifies; otherwise
        // any InitialState record does.
        val allowsGame = poolStrategy?.allowsGame(gameId) == true

        // 查找可用的空闲服务进程
        val found = services.firstOrNull {
            // firstOrNull stops at the first match, so only records checked before it are marked
            // Finished when their process is dead.
            if (!ServiceProcessManager.isAlive(context, it.instanceId)) {
                it.state = ProcessState.FinishedState
            }
            it.state == ProcessState.InitialState && if (allowsGame) it.refCount.get() == 0 else true
        }
        // Runs after the search so dead records marked during the scan are removed; the found
        // record is InitialState and stays.
        recycleAvailableServices()

        val r = found ?: run {
            // In background the service is not started and active is false, so
            // shouldRecycleService never recycles this record.
            val temp = if (isInBackground) {
                synchronized(ServiceProcessManager) {
                    ServiceProcessManager.obtainRecord(context)
                }.apply {
                    active = false
                }
            } else {
                synchronized(ServiceProcessManager) {
                    ServiceProcessManager.obtainRecord(context).also {
                        //启动新的服务进程
                        val i = Intent(context, it.serviceClazz)
                        // Crash-protect config, when provided, travels with the start intent under
                        // the key "crashProtect".
                        GameServiceCrashHandler.crashProtectConfigProvider?.config?.also { config ->
                            i.putExtra("crashProtect", config)
                        }
                        context.startService(i)
                        Logger.info(TAG, "Start new service $" + it.instanceId)
                    }
                }
            }
            services.add(temp)
            temp
        }
        Logger.info(TAG, "Found available service ${r.serviceClazz.name}")

        val i = Intent(context, r.serviceClazz)
        // BIND_AUTO_CREATE creates the service if needed, which covers the background path that
        // skipped startService.
        context.bindService(i, launcher, Context.BIND_AUTO_CREATE)
        Logger.info(TAG, "bind service ${r.instanceId}")

        // Only an InitialState record can be claimed; any other state throws.
        if (r.state == ProcessState.InitialState) {
            //标记为运行中
            r.refCount.getAndIncrement()
            r.state = ProcessState.RunningState
            (launcher as AbsUnityGameLauncher).addGameStageObserver(
                StageObserver(r, launcher, context)
            )
            return r.instanceId
        } else {
            throw RuntimeException("setGameRunning error")
        }
    }

    internal fun getNewGameException(
        type: Int,
        location: String?,
        message: String?,
        content: String?,
        serviceId: Int?
    ) {
        // Returns unless a strategy exists and it asks to recycle on this crash.
        poolStrategy?.takeIf { it.shouldRecycleOnCrash(type, location, message, content) }
            ?: return

        Logger.warn(TAG, "getNewGameException and recycle process")
        // A null serviceId marks nothing, but other Finished records are still recycled.
        services.firstOrNull { serviceId != null && it.instanceId == serviceId }?.apply {
            state = ProcessState.FinishedState
        }
        recycleAvailableServices()
    }

    internal fun unbindService(context: Context, conn: ServiceConnection, serviceId: Int) {
        context.unbindService(conn)
        Logger.info(TAG, "Unbind service $serviceId")
    }

    fun setKeepAliveServiceCount(keepAliveServiceCount: Int) {
        this.keepAliveServiceCount = keepAliveServiceCount
    }

    //预创建服务进程至保活数量
    fun preCreateGameService(context: Context) {
        registerLifecycleCallbacks(context)
        // Counts only records held in services; e.g. keep-alive 2 with 1 held pre-creates 1.
        val diff = keepAliveServiceCount - services.size
        if (diff > 0) {
            ServiceProcessManager.preCreate(context.applicationContext, diff)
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
            ServiceProcessManager.preCreate(context.applicationContext, diff)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        isInBackground = false
    }

    override fun onActivityResumed(activity: Activity) {
        isInBackground = false
    }

    override fun onActivityPaused(activity: Activity) {
        isInBackground = true
    }

    override fun onActivityStopped(activity: Activity) {
        isInBackground = true
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    /**
     * Destroying any activity kills every tracked service process.
     */
    override fun onActivityDestroyed(activity: Activity) {
        val ctx = activity.applicationContext
        Logger.warn(TAG, "KillAllServices")
        services.forEach {
            ServiceProcessManager.kill(ctx, it.instanceId)
        }
    }

    //处理游戏闪退的信息
    fun onGameProcessCrash(serviceId: Int?) {
        serviceId ?: return
        services.firstOrNull { it.instanceId == serviceId }?.apply {
            state = ProcessState.FinishedState
            releaseService(this, appContext)
        }
    }

    fun recycleAvailableServices() {
        // Snapshot list, so releaseService can remove from services while iterating.
        services.filter { it.state == ProcessState.FinishedState }.takeIf { it.isNotEmpty() }
            ?.forEach {
                releaseService(it, appContext)
            }
    }

    internal fun releaseService(r: ProcessRecord, context: Context?) {
        services.remove(r)
        context?.let {
            ServiceProcessManager.kill(it, r.instanceId)
            // Without a context the record only leaves the list. Example: keep-alive 2 and 1 left
            // pre-creates one; 2 left, all idle, also pre-creates one.
            if (services.size < keepAliveServiceCount || (services.size == keepAliveServiceCount && allServicesIdle())) {
                ServiceProcessManager.preCreate(context.applicationContext, 1)
            }
        }
    }
    //空闲服务
    internal fun allServicesIdle(): Boolean {
        return services.all { it.state == ProcessState.InitialState }
    }

    internal fun registerLifecycleCallbacks(context: Context) {
        appContext = context.applicationContext
        // Failure, such as a context that is not an Application, is ignored.
        kotlin.runCatching {
            (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
        }
    }

    @Synchronized
    fun shouldRecycleService(r: ProcessRecord, gameId: String?): Boolean {
        // Inactive records, obtained in background, are never recycled here.
        if (r.active) {
            val sId = r.instanceId

            val config = poolStrategy

            if (gameId.isNullOrEmpty() || config == null || !config.matchesRecycleRule(gameId)) {
                // e.g. keep-alive 2, three tracked and one running gives true.
                val recycle = services.size > keepAliveServiceCount && (!allServicesIdle())
                Logger.info(
                    TAG,
                    "Recycle Game Process ${recycle} and sId:$sId gameId:$gameId"
                )
                return recycle
            }else{
                Logger.info(TAG, "match config and recycle service:$sId gameId:$gameId")
                // A matching recycle rule always recycles, regardless of pool size.
                return true
            }

        } else {
            return false
        }
    }

    /**
     * Decides what happens to a record when its game reaches stage 0.
     */
    class StageObserver(
        private val r: ProcessRecord,
        private val launcher: UnityMainProcessLauncher,
        private val context: Context
    ) : GameLauncher {
        override fun onStageChange(stage: Int) {
            when (stage) {
                // 游戏已销毁
                0 -> {
                    if (shouldRecycleService(
                            r,
                            (launcher as AbsUnityGameLauncher).gameName
                        )
                    ) {
                        releaseService(r, context)
                    } else {
                        // Posted to the main thread instead of reset inline.
                        MainThreadExecutor.post {
                            onGameDestroyed(r)
                        }
                    }
                }
            }
        }

        companion object {
            fun onGameDestroyed(record: ProcessRecord) {
                Logger.info(TAG, "onGameDestroyed")
                // A Finished record stays Finished so recycling removes it; otherwise it becomes
                // claimable again.
                if (record.state != ProcessState.FinishedState) {
                    record.state = ProcessState.InitialState
                }
            }
        }
    }

    private var poolStrategy: GameProcessPoolStrategy? = null

    fun setGameProcessPoolStrategy(strategy: GameProcessPoolStrategy?) {
        poolStrategy = strategy
    }

}
