/*
 * Runs a Unity game inside a bound service process while the main process keeps the container
 * view, the lifecycle calls and the network bridge. init builds a GameContainerView and posts a
 * bind through GameServiceManager. onServiceConnected then wraps the binder, applies surface
 * options from the init params, calls startRuntime with processListener, and drains taskQueue.
 * Host calls go straight to the proxy when its binder answers a ping; otherwise they wait in
 * taskQueue. Callbacks from the game process arrive on processListener and are mostly wrapped as
 * tasks for runWhenAvailable. bindState lets an unbind requested before the connection arrives be
 * deferred. A disconnect or crash unbinds without releasing state, and can rebind at most twice
 * when autoRestart is set; otherwise the operation in progress is failed.
 */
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
import com.garvitor.unity3d.GameConstants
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
    /**
     * Written from onServiceConnected and the exception and unbind paths, so it is volatile.
     * Callers read it through getGameProxy, which also checks that the binder is still alive.
     */
    @Volatile
    internal var gameProxy: GameProxy? = null
    /**
     * Holds the application context taken in init. It is cleared only by an unbind that releases
     * resources.
     */
    internal var context: Context? = null
    /**
     * Needed both to bind and to rebind. Once a releasing unbind sets it to null, reconnectService
     * no longer restarts and reports the crash instead.
     */
    private var activity: Activity? = null
    /**
     * The raw init map. It is read in onServiceConnected for the view options, and
     * reconnectService requires it to be non-null before a restart.
     */
    private var initParams: Map<String, Any?>? = null
    /**
     * Stored before start's stage gate, so a restart can replay it even if that start call itself
     * was gated out.
     */
    private var startParams: Map<String, Any?>? = null

    /**
     * Counts service restarts. It caps restarts at 2, and once above 0 it switches extend-message
     * handling to the cached answer.
     */
    private var reconnectTimes = 0

    private var viewHolder: GameContainerView? = null

    /**
     * Holds one of the BIND_STATE_* values. unbindGameService compares with >=, so CALL_UNBIND (3)
     * counts as bound there, and a second unbind call in that state really unbinds.
     */
    @Volatile
    private var bindState = BIND_STATE_NONE
    /**
     * Id returned by each startService call. It is replaced on every rebind and passed to unbind
     * and to crash bookkeeping.
     */
    internal var serviceId: Int? = null
    /**
     * Calls made while no live proxy exists. Entries are added only from posted postQueuedTask
     * blocks, drained in FIFO order by onServiceConnected, and cleared by a releasing unbind.
     */
    private val taskQueue = LinkedBlockingQueue<ServiceWaitingTask>()
    /**
     * Set from init params. When the key is missing or not a Boolean, the previous value is kept.
     */
    private var autoRestart = false

    /**
     * Set when the view detaches. A connection that arrives after that point is unbound
     * immediately instead of starting the runtime.
     */
    private var stopped = false
    /**
     * Callback payload for the extend-message action, captured only before the first restart so it
     * can be replayed afterwards.
     */
    private var extendMessageCache: Map<String, Any?>? = null

    /**
     * The callback handed to startRuntime. reconnectService also sets its interceptor, so the same
     * object serves every service instance.
     */
    internal val processListener =
        DelegatingCallback().apply {
            setDelegate(
                object : GameCallback.GameCallbackStub() {
                    override fun onInitSuccess() {
                        log(Log.INFO, "game proxy onInitSuccess")
                        // Success callbacks pass a null code and message, while failure callbacks
                        // pass the code and message they received.
                        onInitResult(null, null)
                    }

                    override fun onInitFailure(
                        code: Int,
                        message: String?,
                    ) {
                        log(Log.INFO, "game proxy onInitFailure reason: $message code: $code")
                        onInitResult(code, message)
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
                        message: String?,
                    ) {
                        log(Log.INFO, "game proxy onStartFailure reason: $message code: $code")
                        onStartResult(code, message)
                    }

                    override fun onExitSuccess() {
                        log(Log.INFO, "game proxy onExitSuccess")
                        onExitResult(null, null)
                    }

                    override fun onExitFailure(
                        code: Int,
                        message: String?,
                    ) {
                        log(Log.INFO, "game proxy onExitFailure reason: $message, code: $code")
                        onExitResult(code, message)
                    }

                    override fun onAddResourceSuccess(resource: String?) {
                        // Resource results are not handled inline. They are wrapped in a task
                        // holding this launcher and handed to runWhenAvailable.
                        runWhenAvailable(AddResourceSuccessTask(this@UnityMainProcessLauncher, resource))
                    }

                    override fun onAddResourceFailure(
                        resource: String?,
                        code: Int,
                        message: String?,
                    ) {
                        runWhenAvailable(AddResourceFailureTask(this@UnityMainProcessLauncher, resource, code, message))
                    }

                    // 接收send向异步接口
                    override fun reportEvent(
                        name: String?,
                        params: Map<Any?, Any?>?,
                        tag: Int,
                        isPostToMain: Boolean,
                    ) {
                        runWhenAvailable(
                            ReceiveMessageTask(name, params, this@UnityMainProcessLauncher, tag, isPostToMain),
                        )
                    }

                    // 接收向同步接口
                    override fun request(
                        name: String?,
                        params: Map<Any?, Any?>?,
                        tag: Int,
                    ): String =
                        // Null params become an empty map, as for asynchronous messages.
                        getCallback()?.onReceiveMessageSync(
                            name ?: "", (params ?: emptyMap<Any?, Any?>()) as Map<String, Any>, tag,
                        ) ?: ""

                    override fun reportError(
                        type: Int,
                        location: String?,
                        message: String?,
                        content: String?,
                        extJson: String?,
                    ) {
                        // The exception is recorded with the current serviceId on the calling
                        // thread, before the report task is handed to runWhenAvailable.
                        GameServiceManager.getNewGameException(type, location, message, content, serviceId)
                        runWhenAvailable(
                            ReportExceptionTask(extJson, this@UnityMainProcessLauncher, type, location, message, content),
                        )
                    }

                    override fun onMessage(
                        key: String?,
                        value: String?,
                    ) {
                        runWhenAvailable(ReportStatisticTask(this@UnityMainProcessLauncher, key, value))
                    }

                    override fun sendRpc(
                        name: String?,
                        header: ByteArray?,
                        payload: ByteArray?,
                    ) {
                        runWhenAvailable(SendRpcTask(this@UnityMainProcessLauncher, name, header, payload))
                    }

                    override fun openWebSocket(
                        url: String?,
                        protocol: String?,
                        id: Int,
                    ) {
                        runWhenAvailable(OpenWebSocketTask(this@UnityMainProcessLauncher, url, protocol, id))
                    }

                    override fun sendWebSocketText(
                        text: String?,
                        id: Int,
                    ) {
                        runWhenAvailable(SendWebSocketTextTask(this@UnityMainProcessLauncher, text, id))
                    }

                    override fun sendWebSocketBinary(
                        data: ByteArray?,
                        id: Int,
                    ) {
                        runWhenAvailable(SendWebSocketBinaryTask(this@UnityMainProcessLauncher, data, id))
                    }

                    override fun closeWebSocket(id: Int) {
                        runWhenAvailable(CloseWebSocketTask(this@UnityMainProcessLauncher, id))
                    }

                    override fun sendHttp(
                        method: Int,
                        url: String?,
                        body: ByteArray?,
                        header: String?,
                        readTimeout: Int,
                        writeTimeout: Int,
                        connectTimeout: Int,
                        requestId: Int,
                    ) {
                        runWhenAvailable(
                            SendHttpTask(
                                this@UnityMainProcessLauncher,
                                method,
                                url,
                                body,
                                header,
                                readTimeout,
                                writeTimeout,
                                connectTimeout,
                                requestId,
                            ),
                        )
                    }

                    override fun cancelHttp(requestId: Int) {
                        runWhenAvailable(CancelHttpTask(this@UnityMainProcessLauncher, requestId))
                    }

                    override fun downloadFile(
                        url: String?,
                        requestId: Int,
                    ) {
                        runWhenAvailable(DownloadFileTask(this@UnityMainProcessLauncher, url, requestId))
                    }

                    override fun onCrashHappen(
                        traceLog: String?,
                        message: String?,
                        isNativeCrash: Boolean,
                    ): Boolean {
                        LauncherLog.logError(TAG, "onCrashHappen$message")
                        // Treated as a crash signal: handling is posted with the process-crash code
                        // as from, and false is always returned. Disconnects and transfer errors
                        // use their own codes.
                        post { onGameServiceException(GameConstants.ERROR_GAME_PROCESS_CRASH) }
                        return false
                    }

                    override fun onGetFpsCallback(
                        fps: Int,
                        frameCount: Int,
                    ) {
                        // Only recorded when perfStatistic exists, which init creates when
                        // CONF_KEY_PREF_STATISTIC is true.
                        perfStatistic?.recordFps(fps, frameCount)
                    }
                })
        }

    /**
     * Reaching stage 0 triggers a full unbind with resource release. While binding is still in
     * progress, this only marks CALL_UNBIND.
     */
    init {
        addGameStageObserver(
            object : StageChangeListener {
                override fun onStageChange(stage: Int) {
                    if (stage == 0) {
                        unbindGameService()
                    }
                }
            },
        )
    }

    /**
     * Example: instanceId 3 with gameName "demo" gives "MainProcessUnityLauncher3_demo". A null
     * name leaves the tag ending in "_".
     */
    override fun getLogTag(): String = "MainProcessUnityLauncher" + instanceId + "_" + (gameName ?: "")

    /**
     * Runs once per successful bind, including each rebind after a crash. Queued work must run
     * only after startRuntime, and a deferred unbind only after the queue is drained.
     */
    override fun onServiceConnected(
        name: ComponentName?,
        service: IBinder?,
    ) {
        // The bind-result statistic is recorded even when the launcher has already stopped.
        getSubProcessStat()?.onRecBindResult()
        if (stopped) {
            // Setting CALL_UNBIND first makes the >= check in unbindGameService pass, so this call
            // actually unbinds and releases.
            bindState = BIND_STATE_CALL_UNBIND
            unbindGameService()
            return
        }
        val proxyWrapper = GameProxyWrapper(GameProxy.Stub.asInterface(service), instanceId)
        // 游戏进程转移出错时，按当前阶段回调失败
        proxyWrapper.deadCallback = {
            post {
                // Stage 2 fails init. Stage 4 or 16 (start's startGame) moves to 16 and fails
                // start. Stage 32 moves to 128 and fails exit. All use the transfer error code, and
                // other stages are ignored.
                when (stage.get()) {
                    2 -> {
                        onInitResult(GameConstants.ERROR_GAME_PROCESS_TRANSFER, GameConstants.ERROR_GAME_PROCESS_TRANSFER_REASON)
                    }

                    4, 16 -> {
                        setStage(16)
                        onStartResult(GameConstants.ERROR_GAME_PROCESS_TRANSFER, GameConstants.ERROR_GAME_PROCESS_TRANSFER_REASON)
                    }

                    32 -> {
                        setStage(128)
                        onExitResult(GameConstants.ERROR_GAME_PROCESS_TRANSFER, GameConstants.ERROR_GAME_PROCESS_TRANSFER_REASON)
                    }
                }
            }
        }
        // Stored before the liveness check because getGameProxy reads this field to ping it.
        this.gameProxy = proxyWrapper
        // A null init map becomes empty, so every option below falls back to its default.
        val initParams = initParams ?: emptyMap()
        // If the binder has already died, this returns before startRuntime. Queued tasks stay queued,
        // and bindState becomes BIND_SUCCESS so the disconnect that follows really unbinds.
        val gameProxy = getGameProxy() ?: run {
            bindState = BIND_STATE_BIND_SUCCESS
            return
        }
        // Any non-Boolean value counts as false.
        val useTextureView = initParams[GameConstants.CONF_KEY_USE_TEXTURE] as? Boolean ?: false
        viewHolder?.updateShowView(useTextureView, gameProxy)
        val transparent = initParams[GameConstants.CONF_KEY_TRANSPARENT] as? Boolean
        log(Log.INFO, "init, set transparent: $transparent")
        // The surface format is touched only when the key holds a Boolean. A SurfaceView switches
        // its holder format; a TextureView switches its opacity.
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
            val zOrderOnTop = initParams[GameConstants.CONF_KEY_SV_ORDERZ_TOP] as? Boolean ?: false
            val zOrderMediaOverlay = initParams[GameConstants.CONF_KEY_SV_ORDERZ_OVERLAY] as? Boolean ?: false
            // On-top wins over media overlay when both are true. With neither set, both flags are
            // explicitly reset to false.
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
        // poll returns null on an empty queue, which ends the loop. A replaced task runs at its
        // first position but with the latest action.
        var task = taskQueue.poll()
        while (task != null) {
            log(Log.INFO, "execute queue task:${task.tag}")
            LauncherLog.logInfo("ServiceWaitingTask", "execute tag:${task.tag}")
            task.action?.run()
            task = taskQueue.poll()
        }
        log(Log.INFO, "init, game service queue task finish")
        // Reading the old state before overwriting it lets an unbind requested during binding
        // (CALL_UNBIND) run now that the bind has completed.
        val currentState = bindState
        bindState = BIND_STATE_BIND_SUCCESS
        if (currentState == BIND_STATE_CALL_UNBIND) {
            unbindGameService()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // A disconnect takes the same recovery path as a crash, but passes its own code as from.
        onGameServiceException(GameConstants.ERROR_GAME_PROCESS_DISCONNECT)
    }

    override fun handleViewDetached() {
        // Set before delegating, so a bind result that arrives after detach is discarded.
        stopped = true
        super.handleViewDetached()
    }

    override fun getSurface(): View? = viewHolder?.surface

    override fun getView(): View? = viewHolder

    override fun onCleanup() {
        // With a live proxy, exit is sent at once. Otherwise exit is queued only while no bind has
        // completed yet; with a dead proxy in BIND_SUCCESS or CALL_UNBIND, nothing is queued.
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
                // Replaceable under the tag "exit", so repeated cleanups before binding leave a
                // single exit task.
                postQueuedTask(ServiceWaitingTask("exit", replaceable = true, action = ::exitGameProxy))
            }
        }
    }

    override fun init(
        activity: Activity?,
        params: Map<String, Any?>,
    ) {
        // Checked before runIfStage is reached, so a null activity fails at once.
        if (activity == null) {
            getCallback()?.onInitFailure(GameConstants.ERROR_ACTIVITY_NULL, "activity is null")
            return
        }
        runIfStage(1, 2, runOnWorker = false) {
            autoRestart = params[GameConstants.CONF_KEY_AUTO_RESTART_SERVICE_WHEN_DISCONNECT] as? Boolean ?: autoRestart
            // Only the application context is stored in context. The activity is kept separately
            // for binding and rebinding.
            context = activity.applicationContext
            this.activity = activity
            viewHolder = GameContainerView(activity)
            // 开启性能统计
            if (params[GameConstants.CONF_KEY_PREF_STATISTIC] as? Boolean == true) {
                createPerfStatistic(false)
            }
            // Becomes "" when absent. It feeds the log tag, getGameId and the gid field in
            // statistics.
            gameName = params[GameConstants.CONF_KEY_NAME]?.toString() ?: ""
            initParams = params
            // View.post on a view that is not yet attached waits until attachment, so binding
            // starts only once the container is in a window.
            getView()?.post {
                startGameService(activity)
            }
        }
    }

    private fun startGameService(activity: Activity) {
        this.log(Log.INFO, "init, start game service")
        registerGameViewState(getView())
        // Only NONE moves to CALL_BIND. A pending CALL_UNBIND is kept so the coming connection
        // still unbinds.
        if (bindState == BIND_STATE_NONE) {
            bindState = BIND_STATE_CALL_BIND
        }
        getSubProcessStat()?.onBindStart()
        serviceId = GameServiceManager.startService(activity, this)
    }

    override fun start(
        activity: Activity?,
        params: Map<String, Any?>,
    ) {
        this.startParams = params
        runIfStage(4, 16, runOnWorker = false) {
            // startGame is sent only to a live proxy and is not queued like the lifecycle calls.
            getGameProxy()?.startGame(params)
        }
    }

    override fun onResume() {
        super.onResume()
        runIfStage(182, null, runOnWorker = false) {
            // Resume and pause share the tag "resume_pause". For example, pause, resume, pause
            // before binding leaves one task that calls onPause.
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
            // Uses a separate "destroy" tag, so it never replaces a queued resume or pause.
            getGameProxy()?.let { it.onDestroy(instanceId) } ?: postQueuedTask(
                ServiceWaitingTask("destroy", replaceable = true, action = { getGameProxy()?.onDestroy(instanceId) }),
            )
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        runIfStage(182, null, runOnWorker = false) {
            // Replaceable, so only the last focus value seen while waiting is delivered.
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
        extra: Map<String, Any?>,
        tag: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            // checkInterceptMessageSend only caches data and returns false, so the message is
            // still sent or queued.
            if (checkInterceptMessageSend(action, extra)) {
                return@runIfStage
            }
            // Messages are not replaceable, so every one is delivered in arrival order after
            // binding.
            getGameProxy()?.let { it.sendMessage(action, extra, tag) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "message",
                    replaceable = false,
                    action = { getGameProxy()?.sendMessage(action, extra, tag) },
                ),
            )
        }
    }

    override fun addResource(path: String) {
        runIfStage(182, null, runOnWorker = false) {
            // Each resource path gets its own queued task, because this tag is not replaceable.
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
        context: String,
        header: ByteArray,
        body: ByteArray,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            // The header and body arrays are captured by the queued lambda and used as they are
            // when the task runs.
            getGameProxy()?.let { it.onRpcBroadcast(context, header, body) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "rpc_broadcast",
                    replaceable = false,
                    action = { getGameProxy()?.onRpcBroadcast(context, header, body) },
                ),
            )
        }
    }

    override fun onWebSocketOpen(
        protocol: String?,
        tag: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            // Like the other socket events, this one is queued without replacement, so open, text,
            // binary and failure events keep their relative order.
            getGameProxy()?.let { it.onWebSocketOpen(protocol, tag) }
                ?: postQueuedTask(
                    ServiceWaitingTask(
                        tag = "websocket_open",
                        replaceable = false,
                        action = { getGameProxy()?.onWebSocketOpen(protocol, tag) },
                    ),
                )
        }
    }

    override fun onWebSocketText(
        text: String,
        tag: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onWebSocketText(text, tag) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "websocket_text",
                    replaceable = false,
                    action = { getGameProxy()?.onWebSocketText(text, tag) },
                ),
            )
        }
    }

    override fun onWebSocketBinary(
        binary: ByteArray,
        tag: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onWebSocketBinary(binary, tag) }
                ?: postQueuedTask(
                    ServiceWaitingTask(
                        tag = "websocket_binary",
                        replaceable = false,
                        action = { getGameProxy()?.onWebSocketBinary(binary, tag) },
                    ),
                )
        }
    }

    override fun onWebSocketFailure(
        error: String?,
        tag: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onWebSocketFailure(error, tag) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "websocket_failure",
                    replaceable = false,
                    action = { getGameProxy()?.onWebSocketFailure(error, tag) },
                ),
            )
        }
    }

    override fun onWebSocketClose(
        reason: String?,
        tag: Int,
    ) {
        // Unlike the other socket events, this one goes through runWhenAvailable instead of
        // runIfStage. When no proxy is live, it still falls back to the same queue.
        runWhenAvailable {
            getGameProxy()?.let { it.onWebSocketClose(reason, tag) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "websocket_close",
                    replaceable = false,
                    action = { getGameProxy()?.onWebSocketClose(reason, tag) },
                ),
            )
        }
    }

    override fun onHttpResponse(
        status: Int,
        header: String?,
        body: ByteArray,
        tag: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            // Each response is queued separately, because this tag is not replaceable.
            getGameProxy()?.let { it.onHttpResponse(status, header, body, tag) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "http_response",
                    replaceable = false,
                    action = { getGameProxy()?.onHttpResponse(status, header, body, tag) },
                ),
            )
        }
    }

    override fun onHttpFailure(
        reason: String?,
        tag: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onHttpFailure(reason, tag) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "http_failure",
                    replaceable = false,
                    action = { getGameProxy()?.onHttpFailure(reason, tag) },
                ),
            )
        }
    }

    override fun onDownloadSuccess(
        path: String,
        fromCache: Boolean,
        tag: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            // Each success is queued separately, unlike progress, which is replaceable.
            getGameProxy()?.let { it.onDownloadSuccess(path, fromCache, tag) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "download_success",
                    replaceable = false,
                    action = { getGameProxy()?.onDownloadSuccess(path, fromCache, tag) },
                ),
            )
        }
    }

    override fun onDownloadFailure(
        reason: String?,
        tag: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            getGameProxy()?.let { it.onDownloadFailure(reason, tag) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "download_failure",
                    replaceable = false,
                    action = { getGameProxy()?.onDownloadFailure(reason, tag) },
                ),
            )
        }
    }

    override fun onDownloadProgress(
        download: Int,
        total: Long,
        tag: Int,
    ) {
        runIfStage(182, null, runOnWorker = false) {
            // Replaced by the task tag alone, so while waiting only the latest progress is kept,
            // even across different downloads. Each download success and failure is kept.
            getGameProxy()?.let { it.onDownloadProgress(download, total, tag) } ?: postQueuedTask(
                ServiceWaitingTask(
                    tag = "download_progress",
                    replaceable = true,
                    action = { getGameProxy()?.onDownloadProgress(download, total, tag) },
                ),
            )
        }
    }

    override fun onLowMemory() {
    }

    override fun createPerfStatistic(report: Boolean) {
        // Attaches a SubprocessStat for this instanceId. getSubProcessStat and the bind statistics
        // depend on it.
        super.createPerfStatistic(report)
        perfStatistic?.entity?.apply {
            subProcessStat = SubprocessStat(instanceId)
        }
    }

    /**
     * This launcher is the ServiceConnection passed to GameServiceManager for both binding and
     * unbinding.
     */
    override fun getRealConnection(): ServiceConnection = this

    override fun getGameId(): String? = gameName

    override fun getSubProcessStat(): SubprocessStat? =
        perfStatistic?.entity?.subProcessStat

    private fun getGameProxy(): GameProxy? {
        // pingBinder is a round trip to the service process on every call. A dead or unresponsive
        // service yields null, which sends callers to the queue.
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
        // The callback payload is cached only before any restart, so the user's first answer is
        // the one replayed later.
        if (action == INTERCEPT_MSG_CALLBACK) {
            // 缓存用户筛选后，后续重启发送
            if (reconnectTimes <= 0) {
                extendMessageCache = data
            }
        }
        return false
    }

    /**
     * After at least one restart, the request is answered locally from the cache and true is
     * returned to mark it handled. For example, with tag 7 and no Long objectId, the reply carries
     * objectId 7L. An objectId of 42L stays 42.
     */
    internal fun interceptMessage(
        action: String,
        data: Map<String, Any?>,
        tag: Int,
    ): Boolean {
        // 有缓存，且游戏在重启的两次之间，发送缓存的筛选后的结果回去
        if (action == INTERCEPT_MSG_ACTION && reconnectTimes > 0) {
            val callbackData =
                HashMap<String, Any?>(extendMessageCache ?: emptyMap())
            // A non-Long objectId, such as an Int, fails the as? Long cast, so the tag is used in
            // its place.
            callbackData[MSG_BODY_ID] = data[MSG_BODY_ID] as? Long ?: tag.toLong()
            sendMessage(INTERCEPT_MSG_CALLBACK, callbackData, tag)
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
            jsonObj.put(GameConstants.FUNCTION_ID, GameConstants.FUNCTION_SP_RESTART)
            jsonObj.put("from", from)
            jsonObj.put("stage", stage.get())
            jsonObj.put("times", reconnectTimes)
            jsonObj.put("errorCode", errorCode)
            jsonObj.put("gid", gameName ?: "")
            it.onReportStatistic(GameConstants.STAT_PREF_EVENT_ID, jsonObj.toString())
        }
    }

    /**
     * Fails whichever operation is in progress: stage 2 fails init, 16 fails start, and 32 or 128
     * settle at 128 and fail exit. Any other stage only notifies GameServiceManager.
     */
    internal fun onGameServiceCrash(code: Int) {
        when (stage.get()) {
            2 -> {
                onInitResult(code, GameConstants.ERROR_GAME_SERVICE_CRASH_REASON)
            }

            16 -> {
                onStartResult(code, GameConstants.ERROR_GAME_SERVICE_CRASH_REASON)
            }

            32,
            128,
            -> {
                setStage(128)
                onExitResult(code, GameConstants.ERROR_GAME_SERVICE_CRASH_REASON)
            }
        }
        GameServiceManager.onGameProcessCrash(serviceId)
    }

    private fun onGameServiceException(from: Int) {
        // Resources are kept, so the activity, queue and context survive for the rebind in
        // reconnectService.
        unbindGameService(shouldReleaseResources = false)
        GameServiceManager.onGameProcessCrash(serviceId)
        this.log(Log.ERROR, "game service exception from:$from")
        // Cleared so that calls made before the rebind go to the queue instead of a dead binder.
        gameProxy = null
        post { reconnectService(from) }
    }

    /**
     * Synchronized because it is reached from the service connection callbacks, from posted blocks
     * and from the stage observer.
     */
    @Synchronized
    private fun unbindGameService(shouldReleaseResources: Boolean = true) {
        viewHolder?.disableShowView()
        // 如果还没有绑定成功，只记录需要解绑，等绑定成功后再解绑
        if (bindState >= BIND_STATE_BIND_SUCCESS) {
            // Reset to NONE, so a later startGameService or reconnectService moves it to CALL_BIND
            // again.
            bindState = BIND_STATE_NONE
            activity?.let {
                this.log(Log.DEBUG, "unbindService")
                // Uses -1 when no service id was ever assigned.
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
            bindState = BIND_STATE_CALL_UNBIND
        }
    }

    private fun exitGameProxy() {
        getGameProxy()?.exit(instanceId)
    }

    fun postQueuedTask(task: ServiceWaitingTask) {
        // All queue changes are posted, so replacement and offer happen in post order rather than
        // on the caller's thread.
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
     * A restart needs a live activity, a stage strictly between 2 and 128, both parameter maps,
     * autoRestart, and fewer than 2 earlier restarts. For example, at stage 16 the first and
     * second crashes rebind and the third calls onGameServiceCrash.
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
                // The interceptor receives the saved start params and the error source, so the new
                // process can be driven back to its previous state.
                processListener.interceptor =
                    UnityInterceptor(
                        this,
                        startParams,
                        from,
                    )
                // 再启动一个新的
                GameServiceManager.onGameProcessCrash(serviceId)
                // After onGameServiceException the state is NONE if the bind had succeeded, so it
                // becomes CALL_BIND before the new bind.
                if (bindState == BIND_STATE_NONE) {
                    bindState = BIND_STATE_CALL_BIND
                }
                serviceId = GameServiceManager.startService(activity, this)
                return
            }
        }
        log(Log.ERROR, "game service not restart cur: $reconnectTimes, act: ${activity?.let { it::class.java.name }}")
        // Reached without a restart whenever any condition above fails, including after the
        // activity has been released.
        onGameServiceCrash(from)
    }

    companion object {
        /**
         * Request and reply action names for the extend message handled by interceptMessage, plus
         * the key holding the request id.
         */
        const val INTERCEPT_MSG_ACTION = "hg.getGameExtendMsg"
        const val INTERCEPT_MSG_CALLBACK = "hg.getGameExtendMsg.callback"
        const val MSG_BODY_ID = "objectId"
        const val MSG_BODY_DATA = "jsonData"

        /**
         * The order matters: unbindGameService treats every value from BIND_STATE_BIND_SUCCESS
         * upward as bound.
         */
        const val BIND_STATE_NONE = 0
        const val BIND_STATE_CALL_BIND = 1
        const val BIND_STATE_BIND_SUCCESS = 2
        const val BIND_STATE_CALL_UNBIND = 3
    }
}
