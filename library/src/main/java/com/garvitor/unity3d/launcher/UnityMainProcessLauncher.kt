package com.garvitor.unity3d.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.graphics.PixelFormat
import android.os.IBinder
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import app.unity.launcher.DelegatingCallback
import app.unity.launcher.GameCallback
import app.unity.launcher.GameProxy
import app.unity.launcher.LauncherLog
import app.unity.launcher.StageChangeListener
import app.unity.proxy.GameProxyWrapper
import app.unity.proxy.UnityInterceptor
import app.gameprocess.pool.ServiceWaitingTask
import app.process.bridge.GameProcessBridge
import app.surface.GameContainerView
import com.garvitor.unity3d.mul.service.GameServiceManager
import com.garvitor.unity3d.pref.SubprocessStat
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue

/**
 * 主进程启动器 1、主进程调用绑定服务，绑定到之后启动游戏 2、如果在绑定成功之前调用cleanGameEngineState，会把退出任务放入等待队列
 */
class UnityMainProcessLauncher :
    AbsUnityGameLauncher(), ServiceConnection, GameProcessBridge {
    @Volatile
    internal var gameProxy: GameProxy? = null
    internal var context: Context? = null
    private var activity: Activity? = null
    private var initParams: Map<String, Any?>? = null
    private var startParams: Map<String, Any?>? = null

    /**
     * Counts automatic restarts; reconnectService caps it at 2, and nothing here resets it.
     */
    private var reconnectTimes = 0

    private var viewHolder: GameContainerView? = null

    /**
     * Ordered NONE 0 < CALL_BIND 1 < BIND_SUCCESS 2 < CALL_UNBIND 3; unbindGameService compares
     * with >= and relies on this order.
     */
    @Volatile
    private var bindState = BIND_STATE_NONE
    internal var serviceId: Int? = null
    /**
     * Holds calls made while no live proxy exists; onServiceConnected drains it in order.
     */
    private val taskQueue = LinkedBlockingQueue<ServiceWaitingTask>()
    private var autoRestart = false

    private var stopped = false
    private var extendMessageCache: Map<String, Any?>? = null

    internal val processListener =
        DelegatingCallback().apply {
            setDelegate(
                object : GameCallback.GameCallbackStub() {
                    override fun onInitSuccess() {
                        log(Log.INFO, "game proxy onInitSuccess")
                        onInitResult(null, null)
                    }

                    override fun onInitFailure(
                        code: Int,
                        reason: String?,
                    ) {
                        log(Log.INFO, "game proxy onInitFailure reason: $reason code: $code")
                        onInitResult(code, reason)
                    }

                    override fun onReady() {
                        log(Log.INFO, "game proxy onReady")
                        this@UnityMainProcessLauncher.onGameReady()
                    }

                    override fun onStartSuccess() {
                        log(Log.INFO, "game proxy onStartSuccess")
                        onStartResult(null, null)
                    }

                    override fun onStartFailure(
                        code: Int,
                        reason: String?,
                    ) {
                        log(Log.INFO, "game proxy onStartFailure reason: $reason code: $code")
                        onStartResult(code, reason)
                    }

                    override fun onExitSuccess() {
                        log(Log.INFO, "game proxy onExitSuccess")
                        onExitResult(null, null)
                    }

                    override fun onExitFailure(
                        code: Int,
                        reason: String?,
                    ) {
                        log(Log.INFO, "game proxy onExitFailure reason: $reason, code: $code")
                        onExitResult(code, reason)
                    }

                    override fun onAddResourceSuccess(resource: String?) {
                        runWhenAvailable(AddResourceSuccessTask(this@UnityMainProcessLauncher, resource))
                    }

                    override fun onAddResourceFailure(
                        resource: String?,
                        code: Int,
                        msg: String?,
                    ) {
                        runWhenAvailable(AddResourceFailureTask(this@UnityMainProcessLauncher, resource, code, msg))
                    }

                    // 接收send向异步接口
                    override fun reportEvent(
                        action: String?,
                        data: Map<Any?, Any?>?,
                        timeout: Int,
                        isLocal: Boolean,
                    ) {
                        runWhenAvailable(
                            ReceiveMessageTask(action, data, this@UnityMainProcessLauncher, timeout, isLocal),
                        )
                    }

                    // 接收向同步接口
                    override fun request(
                        action: String?,
                        data: Map<Any?, Any?>?,
                        timeout: Int,
                    ): String =
                        // Null data becomes an empty map, as for asynchronous messages.
                        getCallback()?.onReceiveMessageSync(
                            action ?: "", (data ?: emptyMap<Any?, Any?>()) as Map<String, Any>, timeout,
                        ) ?: ""

                    override fun reportError(
                        type: Int,
                        msg: String?,
                        tag: String?,
                        level: String?,
                        message: String?,
                    ) {
                        GameServiceManager.getNewGameException(type, msg, tag, level, serviceId)
                        runWhenAvailable(
                            ReportExceptionTask(message, this@UnityMainProcessLauncher, type, msg, tag, level),
                        )
                    }

                    override fun onMessage(
                        key: String?,
                        value: String?,
                    ) {
                        runWhenAvailable(ReportStatisticTask(this@UnityMainProcessLauncher, key, value))
                    }

                    override fun sendRpc(
                        rpcName: String?,
                        header: ByteArray?,
                        payload: ByteArray?,
                    ) {
                        runWhenAvailable(SendRpcTask(this@UnityMainProcessLauncher, rpcName, header, payload))
                    }

                    override fun openWebSocket(
                        url: String?,
                        header: String?,
                        requestId: Int,
                    ) {
                        runWhenAvailable(OpenWebSocketTask(this@UnityMainProcessLauncher, url, header, requestId))
                    }

                    override fun sendWebSocketText(
                        text: String?,
                        requestId: Int,
                    ) {
                        runWhenAvailable(SendWebSocketTextTask(this@UnityMainProcessLauncher, text, requestId))
                    }

                    override fun sendWebSocketBinary(
                        binary: ByteArray?,
                        requestId: Int,
                    ) {
                        runWhenAvailable(SendWebSocketBinaryTask(this@UnityMainProcessLauncher, binary, requestId))
                    }

                    override fun closeWebSocket(requestId: Int) {
                        runWhenAvailable(CloseWebSocketTask(this@UnityMainProcessLauncher, requestId))
                    }

                    override fun sendHttp(
                        requestId: Int,
                        method: String?,
                        headers: ByteArray?,
                        url: String?,
                        connectTimeout: Int,
                        readTimeout: Int,
                        writeTimeout: Int,
                        timeout: Int,
                    ) {
                        runWhenAvailable(
                            SendHttpTask(
                                this@UnityMainProcessLauncher,
                                requestId,
                                method,
                                headers,
                                url,
                                connectTimeout,
                                readTimeout,
                                writeTimeout,
                                timeout,
                            ),
                        )
                    }

                    override fun cancelHttp(reqID: Int) {
                        runWhenAvailable(CancelHttpTask(this@UnityMainProcessLauncher, reqID))
                    }

                    override fun downloadFile(
                        message: String?,
                        requestId: Int,
                    ) {
                        runWhenAvailable(DownloadFileTask(this@UnityMainProcessLauncher, message, requestId))
                    }

                    override fun onCrashHappen(
                        optionName: String?,
                        optionValue: String?,
                        optionParam: Boolean,
                    ): Boolean {
                        LauncherLog.logError(TAG, "onCrashHappen$optionValue")
                        // Treated as a crash signal: handling is posted with from code 101, and
                        // false is always returned. 102 marks a disconnect, and 103 is the result
                        // code for transfer errors.
                        post { onGameServiceException(101) }
                        return false
                    }

                    override fun onGetFpsCallback(
                        status: Int,
                        force: Int,
                    ) {
                        perfStatistic?.recordFps(status, force)
                    }
                })
        }

    init {
        addGameStageObserver(
            object : StageChangeListener {
                override fun onStageChange(stage: Int) {
                    // Stage 0 releases the binding together with the proxy, queue, activity and
                    // context.
                    if (stage == 0) {
                        unbindGameService()
                    }
                }
            },
        )
    }

    override fun getLogTag(): String = "MainProcessUnityLauncher" + instanceId + "_" + (gameName ?: "")

    override fun onServiceConnected(
        name: ComponentName?,
        service: IBinder?,
    ) {
        val subProcessStat = getSubProcessStat()
        subProcessStat?.onRecBindResult()
        if (stopped) {
            // Setting CALL_UNBIND (3) first makes the check bindState >= BIND_SUCCESS (2) in
            // unbindGameService pass. The fresh connection is then really unbound and released,
            // not just marked.
            bindState = BIND_STATE_CALL_UNBIND
            unbindGameService()
            return
        }
        val proxyWrapper = GameProxyWrapper(GameProxy.Stub.asInterface(service), instanceId)
        // 游戏进程转移出错时，按当前阶段回调失败
        proxyWrapper.deadCallback = {
            post {
                // Stage 2 fails init. Stage 4 or 16 (start's startGame) moves to 16 and fails
                // start. Stage 32 moves to 128 and fails exit. All use code 103, and other stages
                // are ignored.
                when (stage.get()) {
                    2 -> {
                        onInitResult(103, "Game Process transfer error")
                    }

                    4, 16 -> {
                        setStage(16)
                        onStartResult(103, "Game Process transfer error")
                    }

                    32 -> {
                        setStage(128)
                        onExitResult(103, "Game Process transfer error")
                    }
                }
            }
        }
        this.gameProxy = proxyWrapper
        val initParams = initParams ?: emptyMap()
        // If the binder has already died, this returns before startRuntime. Queued tasks stay queued,
        // and bindState becomes BIND_SUCCESS so the disconnect that follows really unbinds.
        val gameProxy = getGameProxy() ?: run {
            bindState = BIND_STATE_BIND_SUCCESS
            return
        }
        val useTextureView = initParams["useTextureView"] as? Boolean ?: false
        viewHolder?.updateShowView(useTextureView, gameProxy)
        val transparent = initParams["transparentGLSurfaceView"] as? Boolean
        log(Log.INFO, "init, set transparent: $transparent")
        // An absent or non-Boolean value leaves the surface format untouched.
        transparent?.let {
            val surface = viewHolder?.surface
            when (surface) {
                is SurfaceView -> {
                    if (transparent) {
                        surface.holder.setFormat(PixelFormat.TRANSPARENT)
                    } else {
                        surface.holder.setFormat(PixelFormat.OPAQUE)
                    }
                }

                is TextureView -> {
                    surface.isOpaque = !transparent
                }
            }
        }
        val surfaceView = viewHolder?.surface
        if (surfaceView is SurfaceView) {
            val zOrderOnTop = initParams["svZOrderOnTop"] as? Boolean ?: false
            val zOrderMediaOverlay = initParams["svZOrderOverlay"] as? Boolean ?: false
            // On-top takes precedence over media overlay. With neither set, both flags are reset
            // to false.
            if (zOrderOnTop) {
                surfaceView.setZOrderOnTop(true)
            } else if (zOrderMediaOverlay) {
                surfaceView.setZOrderMediaOverlay(true)
            } else {
                surfaceView.setZOrderOnTop(false)
                surfaceView.setZOrderMediaOverlay(false)
            }
        }
        // The engine is executed before queued tasks run, so queued lifecycle and message calls
        // reach the proxy after startRuntime.
        getGameProxy()?.startRuntime(this.initParams, instanceId, processListener)
        log(Log.INFO, "init, game service connected, queue: ${taskQueue.size}")
        var task = taskQueue.poll()
        while (task != null) {
            log(Log.INFO, "execute queue task:${task.tag}")
            LauncherLog.logInfo("ServiceWaitingTask", "execute tag:${task.tag}")
            task.action?.run()
            task = taskQueue.poll()
        }
        log(Log.INFO, "init, game service queue task finish")
        // The state becomes BIND_SUCCESS only after the queue has been drained. An unbind
        // requested while binding left CALL_UNBIND, and that request is carried out here; calling
        // unbind earlier would only have recorded it again.
        val currentState = bindState
        bindState = BIND_STATE_BIND_SUCCESS
        if (currentState == BIND_STATE_CALL_UNBIND) {
            unbindGameService()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        onGameServiceException(102)
    }

    override fun handleViewDetached() {
        // Set before super, so a bind result arriving after detach is unbound at once in
        // onServiceConnected.
        stopped = true
        super.handleViewDetached()
    }

    override fun getSurface(): View? = viewHolder?.surface

    override fun getView(): View? = viewHolder

    /**
     * With a live proxy the exit is sent at once. Without one, the exit is queued only while
     * binding is pending (NONE or CALL_BIND). After BIND_SUCCESS with a dead binder, or with an
     * unbind pending, nothing is sent.
     */
    override fun onCleanup() {
        val gameProxy = getGameProxy()
        if (gameProxy != null) {
            this.log(Log.DEBUG, "cleanGameEngineState call exit")
            gameProxy.exit(instanceId)
        } else {
            val currentState =
                when (bindState) {
                    BIND_STATE_CALL_BIND -> "call_bind"
                    BIND_STATE_BIND_SUCCESS -> "bind_success"
                    BIND_STATE_CALL_UNBIND -> "want_unbind"
                    else -> "bind_none"
                }
            this.log(Log.DEBUG, "cleanGameEngineState, current bindState: $currentState")
            if (bindState == BIND_STATE_NONE ||
                bindState == BIND_STATE_CALL_BIND
            ) {
                postQueuedTask(ServiceWaitingTask("exit", replaceable = true, action = ::exitGameProxy))
            }
        }
    }

    override fun init(
        activity: Activity?,
        params: Map<String, Any?>,
    ) {
        // Checked before runIfStage is reached, so a null activity fails at once with code 1.
        if (activity == null) {
            getCallback()?.onInitFailure(1, "activity is null")
            return
        }
        runIfStage(1, 2, runOnWorker = false) {
            // A missing or non-Boolean auto_restart keeps the previous value.
            autoRestart = params["auto_restart"] as? Boolean ?: autoRestart
            context = activity.applicationContext
            this.activity = activity
            viewHolder = GameContainerView(activity)
            // 开启性能统计
            if (params["prefStatisticEnable"] as? Boolean == true) {
                createPerfStatistic(false)
            }
            var name = params["gameName"]?.toString() ?: ""
            gameName = name
            initParams = params
            // View.post on a view not yet attached holds the runnable until attachment. The
            // service therefore starts only once the container view is in a window.
            getView()?.post {
                startGameService(activity)
            }
        }
    }

    private fun startGameService(activity: Activity) {
        this.log(Log.INFO, "init, start game service")
        registerGameViewState(getView())
        if (bindState == BIND_STATE_NONE) {
            bindState = BIND_STATE_CALL_BIND
        }
        getSubProcessStat()?.onBindStart()
        serviceId = GameServiceManager.startService(activity, this)
    }

    override fun start(
        activity: Activity?,
        startParams: Map<String, Any?>,
    ) {
        // Stored before the stage check. reconnectService needs it non-null to restart and passes
        // it to the interceptor.
        this.startParams = startParams
        runIfStage(4, 16, runOnWorker = false) {
            getGameProxy()?.startGame(startParams)
        }
    }

    override fun onResume() {
        super.onResume()
        // 182 = 2 + 4 + 16 + 32 + 128, the stage values this class handles elsewhere.
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onResume() } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "resume_pause",
                    replaceable = true,
                    action = { getGameProxy()?.onResume() },
                ),
            )
        }
    }

    override fun onPause() {
        super.onPause()
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onPause() } ?: postQueuedTask(
                ServiceWaitingTask("resume_pause", replaceable = true, action = { getGameProxy()?.onPause() }),
            )
        }
    }

    override fun onDestroy() {
        runIfStage(182, 128, runOnWorker = false) {
            getGameProxy()?.let { it.onDestroy(instanceId) } ?: postQueuedTask(
                ServiceWaitingTask("destroy", replaceable = true, action = { getGameProxy()?.onDestroy(instanceId) }),
            )
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onWindowFocusChanged(hasFocus) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "focus_change",
                    replaceable = true,
                    action = { getGameProxy()?.onWindowFocusChanged(hasFocus) },
                ),
            )
        }
    }

    // 发送消息到游戏进程
    override fun sendMessage(
        action: String,
        data: Map<String, Any?>,
        timeout: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            if (checkInterceptMessageSend(action, data)) {
                return@runIfStage
            }
            getGameProxy()?.let { it.sendMessage(action, data, timeout) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "message",
                    replaceable = false,
                    action = { getGameProxy()?.sendMessage(action, data, timeout) },
                ),
            )
        }
    }

    override fun addResource(path: String) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.addResource(path) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "add_resource",
                    replaceable = false,
                    action = { getGameProxy()?.addResource(path) },
                ),
            )
        }
    }

    override fun onRpcBroadcast(
        rpcName: String,
        header: ByteArray,
        payload: ByteArray,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onRpcBroadcast(rpcName, header, payload) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "rpc_broadcast",
                    replaceable = false,
                    action = { getGameProxy()?.onRpcBroadcast(rpcName, header, payload) },
                ),
            )
        }
    }

    override fun onWebSocketOpen(
        header: String?,
        requestId: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onWebSocketOpen(header, requestId) }
                ?: postQueuedTask(
                    ServiceWaitingTask(
                        tag = "websocket_open",
                        replaceable = false,
                        action = { getGameProxy()?.onWebSocketOpen(header, requestId) },
                    ),
                )
        }
    }

    override fun onWebSocketText(
        textData: String,
        requestId: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onWebSocketText(textData, requestId) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "websocket_text",
                    replaceable = false,
                    action = { getGameProxy()?.onWebSocketText(textData, requestId) },
                ),
            )
        }
    }

    override fun onWebSocketBinary(
        binaryData: ByteArray,
        requestId: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onWebSocketBinary(binaryData, requestId) }
                ?: postQueuedTask(
                    ServiceWaitingTask(
                        tag = "websocket_binary",
                        replaceable = false,
                        action = { getGameProxy()?.onWebSocketBinary(binaryData, requestId) },
                    ),
                )
        }
    }

    override fun onWebSocketFailure(
        reason: String?,
        requestId: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onWebSocketFailure(reason, requestId) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "websocket_failure",
                    replaceable = false,
                    action = { getGameProxy()?.onWebSocketFailure(reason, requestId) },
                ),
            )
        }
    }

    override fun onWebSocketClose(
        reason: String?,
        requestId: Int,
    ) {
        runWhenAvailable {
            getGameProxy()?.let { it.onWebSocketClose(reason, requestId) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "websocket_close",
                    replaceable = false,
                    action = { getGameProxy()?.onWebSocketClose(reason, requestId) },
                ),
            )
        }
    }

    override fun onHttpResponse(
        requestId: Int,
        responseData: String?,
        headers: ByteArray,
        responseCode: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onHttpResponse(requestId, responseData, headers, responseCode) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "http_response",
                    replaceable = false,
                    action = { getGameProxy()?.onHttpResponse(requestId, responseData, headers, responseCode) },
                ),
            )
        }
    }

    override fun onHttpFailure(
        response: String?,
        requestId: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onHttpFailure(response, requestId) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "http_failure",
                    replaceable = false,
                    action = { getGameProxy()?.onHttpFailure(response, requestId) },
                ),
            )
        }
    }

    override fun onDownloadSuccess(
        resData: String,
        fromUrl: Boolean,
        requestId: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onDownloadSuccess(resData, fromUrl, requestId) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "download_success",
                    replaceable = false,
                    action = { getGameProxy()?.onDownloadSuccess(resData, fromUrl, requestId) },
                ),
            )
        }
    }

    override fun onDownloadFailure(
        reason: String?,
        requestId: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onDownloadFailure(reason, requestId) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "download_failure",
                    replaceable = false,
                    action = { getGameProxy()?.onDownloadFailure(reason, requestId) },
                ),
            )
        }
    }

    override fun onDownloadProgress(
        requestId: Int,
        progress: Long,
        total: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            // Replaced by tag alone, so while waiting only the latest progress is kept, even
            // across different requestIds. Each download success and failure is kept.
            getGameProxy()?.let { it.onDownloadProgress(requestId, progress, total) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "download_progress",
                    replaceable = true,
                    action = { getGameProxy()?.onDownloadProgress(requestId, progress, total) },
                ),
            )
        }
    }

    override fun onLowMemory() {
    }

    override fun createPerfStatistic(isResumed: Boolean) {
        // Attaching a SubprocessStat makes getSubProcessStat non-null. Without perf statistics,
        // the bind timing calls are skipped.
        super.createPerfStatistic(isResumed)
        perfStatistic?.entity?.apply {
            subProcessStat = SubprocessStat(instanceId)
        }
    }

    override fun getRealConnection(): ServiceConnection = this

    override fun getGameId(): String? = gameName

    override fun getSubProcessStat(): SubprocessStat? =
        perfStatistic?.entity?.subProcessStat

    /**
     * The proxy counts only while its binder is alive and answers a ping; otherwise callers fall
     * back to the queue. The queue is drained only in onServiceConnected, so tasks queued after
     * the binder died wait for the next connection.
     */
    private fun getGameProxy(): GameProxy? {
        val binder = gameProxy?.asBinder()
        return if (binder?.isBinderAlive == true &&
            binder.pingBinder()
        ) {
            gameProxy
        } else {
            this.log(Log.INFO, "GetGameProxy == null")
            null
        }
    }

    private fun checkInterceptMessageSend(
        action: String,
        data: Map<String, Any?>,
    ): Boolean {
        // Only callback data sent before the first restart is cached. This always returns false,
        // so the message is still sent.
        if (action == INTERCEPT_MSG_CALLBACK) {
            // 缓存用户筛选后，后续重启发送
            if (reconnectTimes <= 0) {
                extendMessageCache = data
            }
        }
        return false
    }

    internal fun interceptMessage(
        action: String,
        data: Map<String, Any?>,
        timeOut: Int,
    ): Boolean {
        // 有缓存，且游戏在重启的两次之间，发送缓存的筛选后的结果回去
        if (action == INTERCEPT_MSG_ACTION && reconnectTimes > 0) {
            val insh =
                HashMap<String, Any?>(extendMessageCache ?: emptyMap())
            insh[MSG_BODY_ID] = data[MSG_BODY_ID] as? Long ?: timeOut.toLong()
            sendMessage(INTERCEPT_MSG_CALLBACK, insh, timeOut)
            return true
        }
        return false
    }

    // 上报游戏服务重启统计
    internal fun statIfReConnect(
        from: Int,
        errorCode: Int,
    ) {
        getCallback()?.let {
            val jsonObj = JSONObject()
            jsonObj.put("function_id", "sp_restart")
            jsonObj.put("from", from)
            jsonObj.put("stage", stage.get())
            jsonObj.put("times", reconnectTimes)
            jsonObj.put("errorCode", errorCode)
            jsonObj.put("gid", gameName ?: "")
            it.onReportStatistic("20027425", jsonObj.toString())
        }
    }

    internal fun onGameServiceCrash(code: Int) {
        // A result is reported only for the stage in progress: 2 fails init, 16 fails start, and
        // 32 or 128 fail exit. In other stages, such as 4, no result callback is made, but the
        // crash still reaches GameServiceManager.
        when (stage.get()) {
            2 -> {
                onInitResult(code, "Game Service Crash")
            }

            16 -> {
                onStartResult(code, "Game Service Crash")
            }

            32,
            128,
            -> {
                setStage(128)
                onExitResult(code, "Game Service Crash")
            }
        }
        GameServiceManager.onGameProcessCrash(serviceId)
    }

    private fun onGameServiceException(from: Int) {
        // Resources are kept here because reconnectService reads activity. Releasing them would
        // clear it and turn every crash into a final failure through onGameServiceCrash.
        unbindGameService(shouldReleaseResources = false)
        GameServiceManager.onGameProcessCrash(serviceId)
        this.log(Log.ERROR, "game service exception from:$from")
        gameProxy = null
        post { reconnectService(from) }
    }

    @Synchronized
    private fun unbindGameService(shouldReleaseResources: Boolean = true) {
        viewHolder?.disableShowView()
        // 如果还没有绑定成功，只记录需要解绑，等绑定成功后再解绑
        if (bindState >= BIND_STATE_BIND_SUCCESS) {
            bindState = BIND_STATE_NONE
            activity?.let {
                this.log(Log.DEBUG, "unbindService")
                GameServiceManager.unbindService(it, this, serviceId ?: -1)
            }
            if (shouldReleaseResources) {
                this.log(Log.INFO, "releaseResources")
                gameProxy = null
                taskQueue.clear()
                activity = null
                context = null
            }
        } else {
            // Binding has not completed, so only the request is recorded. onServiceConnected
            // checks this value and unbinds once the connection arrives.
            bindState = BIND_STATE_CALL_UNBIND
        }
    }

    private fun exitGameProxy() {
        getGameProxy()?.exit(instanceId)
    }

    /**
     * Queues tasks that wait for a live proxy. A replaceable task whose tag is already queued
     * overwrites that entry's action and keeps its place. For example, pause then resume, both
     * tagged "resume_pause", leave one entry that resumes. Non-replaceable tasks are always
     * appended, so every message, resource and network callback keeps its arrival order.
     */
    fun postQueuedTask(task: ServiceWaitingTask) {
        post {
            var enqueue = true
            if (task.replaceable) {
                val iterator = taskQueue.iterator()
                while (iterator.hasNext()) {
                    val info = iterator.next()
                    if (info.tag == task.tag) {
                        // 已经存在同类型的任务了，更新运行内容
                        info.action = task.action
                        enqueue = false
                        break
                    }
                }
            }
            if (enqueue) {
                taskQueue.offer(task)
            }
        }
    }

    /**
     * A restart happens only if the stage is strictly between 2 and 128, init and start params are
     * both set, autoRestart is on and fewer than 2 restarts have happened. reconnectTimes is never
     * reset, so with reconnectTimes == 2 the next crash goes to onGameServiceCrash.
     */
    private fun reconnectService(from: Int) {
        val activity = activity
        if (activity != null) {
            var shouldStart = false
            val curStage = stage.get()
            // 如果启动前就崩溃了，不触发重试流程
            if (curStage < 128 && curStage > 2 &&
                startParams != null &&
                initParams != null
            ) {
                if (autoRestart && reconnectTimes < 2) {
                    reconnectTimes++
                    shouldStart = true
                }
            }
            if (shouldStart) {
                val startParams = startParams ?: emptyMap()
                log(Log.ERROR, "start reconnectService curStage:${StageNames.toStageName(stage.get())}")
                val interceptor =
                    UnityInterceptor(
                        this,
                        startParams,
                        from,
                    )
                processListener.interceptor = interceptor
                // 再启动一个新的
                GameServiceManager.onGameProcessCrash(serviceId)
                // The exception path normally reset the state to NONE, so this moves it to
                // CALL_BIND as on a first bind. A pending CALL_UNBIND is left in place.
                if (bindState == BIND_STATE_NONE) {
                    bindState = BIND_STATE_CALL_BIND
                }
                serviceId = GameServiceManager.startService(activity, this)
                return
            }
        }
        log(Log.ERROR, "game service not restart cur: $reconnectTimes, act: ${activity?.let { it::class.java.name }}")
        onGameServiceCrash(from)
    }

    companion object {
        const val INTERCEPT_MSG_ACTION = "hg.getGameExtendMsg"
        const val INTERCEPT_MSG_CALLBACK = "hg.getGameExtendMsg.callback"
        const val MSG_BODY_ID = "objectId"
        const val MSG_BODY_DATA = "jsonData"

        /**
         * The numeric order matters: CALL_UNBIND must stay above BIND_SUCCESS for the unbind
         * check.
         */
        const val BIND_STATE_NONE = 0
        const val BIND_STATE_CALL_BIND = 1
        const val BIND_STATE_BIND_SUCCESS = 2
        const val BIND_STATE_CALL_UNBIND = 3
    }
}
