/*
 * Runs a Unity game whose engine lives behind a bound Android service, and drives it from the host
 * process through a binder proxy. init stores the parameters and builds a SurfaceView or
 * TextureView, and startGame then binds the service. onServiceConnected wraps the binder in a
 * GameProxy and gives it the parameters and a listener that relays the game's callbacks to the
 * launcher callback. It then drains the waiting queue. Most host commands first ask
 * aliveGameProcess for a live proxy and, when there is none, queue a WaitingTask that looks the
 * proxy up again when it runs. disconnect, which the init observer triggers for stages 256 and
 * 512, unbinds and clears the shared state.
 */
package com.garvitor.unity3d

import game.sdk.bridge.LauncherBridge
import game.sdk.bridge.LauncherEventCallback
import game.sdk.bridge.WaitingTask
import game.sdk.proxy.GameCallback
import game.sdk.proxy.GameLauncher
import game.sdk.proxy.GameProcess
import game.sdk.proxy.GameProxy
import game.sdk.proxy.Logger
import game.sdk.view.EventCapableView
import game.sdk.view.GameSurfaceView
import game.sdk.view.GameTextureView
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.View
import com.garvitor.mul.service.GameServiceManager
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements ServiceConnection itself, so the same instance is passed to GameServiceManager both
 * when binding and when unbinding.
 */
internal class UnityMainProcessLauncher : AbsUnityGameLauncher(),
    ServiceConnection, LauncherBridge {

    /**
     * Written on the connection callback and cleared by onServiceDisconnected and disconnect. It
     * is volatile so other threads see the latest proxy, and it is read through aliveGameProcess
     * so that a dead binder counts as no proxy.
     */
    @Volatile
    private var gameProcess: GameProcess? = null

    /**
     * Holds the application context rather than the Activity until disconnect. startService needs
     * it, and when it is null disconnect skips the unbind.
     */
    private var appContext: Context? = null
    private var surfaceView: GameSurfaceView? = null
    private var textureView: GameTextureView? = null
    /**
     * Set by init and read with !! in onServiceConnected, so the service must not connect before
     * init has stored this map.
     */
    private var params: Map<String, Any>? = null
    /**
     * Becomes true only after the proxy has been initialised. releaseResources uses it to tell a
     * dead connection apart from one that has not arrived yet.
     */
    @Volatile
    private var serviceConnected: AtomicBoolean = AtomicBoolean(false)
    /**
     * Nullable because init fills it with an as? cast. Null and false both select the SurfaceView.
     */
    private var useTextureView: Boolean? = false
    /**
     * Token returned by GameServiceManager.startService and handed back on unbind, exception
     * reports and crash reports. Unbind sends -1 while it is still null.
     */
    private var serviceToken: Int? = null
    /**
     * Commands that arrived while no live proxy existed. onServiceConnected runs them in FIFO
     * order, and disconnect empties the queue.
     */
    private val queue: LinkedBlockingQueue<WaitingTask> = LinkedBlockingQueue()

    /**
     * Each read goes through aliveGameProcess and pings the binder, so this is null for a dead
     * service even before onServiceDisconnected arrives.
     */
    override val gameProxy: GameProcess?
        get() = aliveGameProcess()

    override val view: View?
        get() = surface

    /**
     * Uses the same flag as initGameSurface, so it returns whichever view was actually created.
     * Before init both views are null.
     */
    override val surface: View?
        get() = if(useTextureView == true) {
            textureView
        } else {
            surfaceView
        }

    init {
        // release the service binding once the game has exited or been destroyed
        addGameStageObserver(object : GameLauncher {
            override fun onStageChange(stage: Int) {
                when (stage) {
                    // Both values lead to disconnect with clear set. Any tasks still queued at
                    // that point are discarded and never run.
                    256,
                    512 -> {
                        disconnect(true)
                    }
                }
            }
        })
    }

    /**
     * For example, instanceId 3 with no gameName gives "MainProcessUnityLauncher3_".
     */
    override fun buildLogTag(): String {
        return "MainProcessUnityLauncher$instanceId" + "_" + (gameName ?: "")
    }

    override fun onLowMemory() {
    }

    /**
     * Locks on the launcher so that concurrent teardowns do not interleave. The unbind happens
     * whatever clear is, but only clear=true wipes the fields; every caller here passes true or
     * the default.
     */
    private fun disconnect(clear: Boolean = true) {
        synchronized(this) {
            appContext?.apply {
                GameServiceManager.unbindService(this, this@UnityMainProcessLauncher,
                    serviceToken ?: -1)
            }
            if (clear) {
                gameProcess = null
                surfaceView = null
                textureView = null
                appContext = null
                queue.clear()
                serviceConnected.set(false)
            }

        }
    }

    /**
     * Runs when the bound service answers. The proxy is stored before init so that tasks drained
     * afterwards can find it through aliveGameProcess.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        val gameProcess = GameProxy(GameProcess.Stub.asInterface(service))
        // A failed proxy connection is reported as a start failure with code -1, posted rather
        // than called inline.
        gameProcess.onConnectFailed = {
            post {
                onStartResult(-1, "service connection failed")
            }
        }
        this.gameProcess = gameProcess
        // params!! throws if the connection arrives before init stored the map. The listener below
        // turns null strings into "" and null byte arrays into empty arrays before calling
        // callback.
        gameProcess.init(params!!, instanceId, object :
            GameCallback.Listener { //listen game callback
            override fun onExitSuccess() {
                log(4, "game proxy onExitSuccess")
                // Exit, init and start outcomes go to the base result handlers, where a null code
                // and reason mean success.
                onExitResult(null, null)
            }

            override fun onExitFailure(code: Int, reason: String?) {
                log(4, "game proxy onExitFailure reason: $reason, code: $code")
                onExitResult(code, reason)
            }

            override fun onAddResourceSuccess(path: String?) {
                // Add-resource results pass through runWhenAvailable and are then posted as well.
                // The other relayed callbacks call callback directly inside runWhenAvailable.
                runWhenAvailable {
                    post {
                        callback?.onAddResourceSuccess(
                            path ?: ""
                        )
                    }
                }
            }

            override fun onAddResourceFailure(
                path: String?,
                code: Int,
                reason: String?
            ) {
                runWhenAvailable {
                    post {
                        callback?.onAddResourceFailure(
                            path ?: "",
                            code,
                            reason
                        )
                    }
                }
            }

            override fun onInitSuccess() {
                log(4, "game proxy onInitSuccess")
                onInitResult(null, null)
            }

            override fun onInitFailure(code: Int, reason: String?) {
                log(4, "game proxy onInitFailure reason: $reason code: $code")
                onInitResult(code, reason)
            }

            override fun onReady() {
                log(4, "game proxy onReady")
                onGameReady()
            }

            override fun onStartSuccess() {
                log(4, "game proxy onStartSuccess")
                onStartResult(null, null)
            }

            override fun onStartFailure(code: Int, reason: String?) {
                log(4, "game proxy onStartFailure reason: $reason code: $code")
                onStartResult(code, reason)
            }

            override fun onReceiveMessage(
                action: String?,
                extra: MutableMap<Any?, Any?>?,
                id: Int,
                reject: Boolean
            ) {
                runWhenAvailable {
                    // extra is cast unchecked to Map<String, Any>, so its keys are not checked to
                    // be strings.
                    callback?.onReceiveMessage(
                        action ?: "",
                        (extra ?: emptyMap<Any?, Any?>()) as Map<String, Any>,
                        id,
                        reject
                    )
                }
            }

            override fun onReceiveMessageSync(
                action: String?,
                extra: MutableMap<Any?, Any?>?,
                id: Int
            ): String {
                // Answers the game synchronously and is not wrapped in runWhenAvailable. It
                // returns "" when there is no callback or the callback returns null.
                return callback?.onReceiveMessageSync(
                    action ?: "",
                    (extra ?: emptyMap<Any?, Any?>()) as Map<String, Any>,
                    id
                ) ?: ""
            }

            override fun onReportException(
                type: Int,
                name: String?,
                message: String?,
                reason: String?,
                extra: String?
            ) {
                // The service manager learns of the exception, along with this launcher's token,
                // before the host callback does.
                GameServiceManager.getNewGameException(
                    type,
                    name,
                    message,
                    reason,
                    serviceToken
                )
                runWhenAvailable {
                    callback?.onReportException(
                        type,
                        name ?: "",
                        message ?: "",
                        reason ?: "",
                        extra ?: ""
                    )
                }
            }

            override fun onReportStatistic(key: String?, value: String?) {
                runWhenAvailable {
                    callback?.onReportStatistic(key ?: "", value ?: "")
                }
            }

            override fun sendRpc(path: String?, header: ByteArray?, body: ByteArray?) {
                runWhenAvailable {
                    callback?.sendRpc(path ?: "", header ?: ByteArray(0), body ?: ByteArray(0))
                }
            }

            override fun openWebSocket(url: String?, origin: String?, sessionId: Int) {
                runWhenAvailable {
                    callback?.openWebSocket(url ?: "", origin ?: "", sessionId)
                }
            }

            override fun sendWebSocketText(text: String?, sessionId: Int) {
                runWhenAvailable {
                    callback?.sendWebSocketText(text ?: "", sessionId)
                }
            }

            override fun sendWebSocketBinary(binary: ByteArray?, sessionId: Int) {
                runWhenAvailable {
                    callback?.sendWebSocketBinary(binary ?: ByteArray(0), sessionId)
                }
            }

            override fun closeWebSocket(sessionId: Int) {
                runWhenAvailable {
                    callback?.closeWebSocket(sessionId)
                }
            }

            override fun sendHttp(
                sessionId: Int,
                url: String?,
                binary: ByteArray?,
                method: String?,
                headerSize: Int,
                connectTimeout: Int,
                readTimeout: Int,
                writeTimeout: Int
            ) {
                runWhenAvailable {
                    callback?.sendHttp(
                        sessionId,
                        url ?: "",
                        binary ?: ByteArray(0),
                        method ?: "",
                        headerSize,
                        connectTimeout,
                        readTimeout,
                        writeTimeout
                    )
                }
            }

            override fun cancelHttp(sessionId: Int) {
                runWhenAvailable {
                    callback?.cancelHttp(sessionId)
                }
            }

            override fun downloadFile(url: String?, id: Int) {
                runWhenAvailable {
                    callback?.downloadFile(url ?: "", id)
                }
            }

            override fun onCrashHappen(
                name: String?,
                type: String?,
                level: Boolean
            ): Boolean {
                // Every crash report from the game is handled as a service crash, and false is the
                // value sent back to the game.
                Logger.error(TAG, "onCrashHappen$type")
                onGameServiceCrash()
                return false
            }

            override fun onPerfReport(perfName: Int, perfValue: Int) {
                // Dropped when perfStatistic is null.
                perfStatistic?.onPerfStatistic(perfName, perfValue)
            }
        })
        // Set only after init. From here on, releaseResources unbinds directly instead of queuing
        // its disconnect.
        serviceConnected.set(true)
        log(4, "init, game service connected, queue: ${queue.size}")
        // poll removes each task before running it. Each task looks the proxy up itself, so one
        // that still finds no live proxy does nothing.
        while (true) {
            val item = queue.poll() ?: break
            log(4, "execute queue task:" + item.tag)
            Logger.info("ServiceWaitingTask", "execute tag:" + item.tag)
            item.runnable?.run()
        }
        log(4, "init, game service queue task finish")

    }

    /**
     * Clearing the proxy makes later commands queue again, and the loss is reported according to
     * the current stage through onGameServiceCrash.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        log(4, "game service disconnected")
        this.gameProcess = null
        onGameServiceCrash()
    }


    /**
     * There are three cases. A live proxy is asked to exit. A connection that was made but whose
     * binder is dead is unbound at once. Before any connection exists, a disconnect is queued as
     * an "exit" task.
     */
    override fun releaseResources() {
        val proxy = aliveGameProcess()
        if (proxy != null) {
            proxy.exit(instanceId)
        } else if (serviceConnected.get()) {
            disconnect()
        } else {
            // not connected yet: run the disconnect once the service connects
            val delayRunnable: Runnable =
                Runnable {
                    disconnect()
                }
            // Offered straight into the queue instead of through enqueue, so it skips both the
            // post and the same-tag merge.
            queue.offer(
                WaitingTask
                    ("exit", true, delayRunnable)
            )
        }
    }

    override fun init(activity: Activity?, params: Map<String, Any>) {
        // A null activity fails immediately with code 1, before runInStage is consulted.
        if (activity == null) {
            callback?.onInitFailure(1, "activity is null")
            return
        }
        runInStage(1, 2, false) {
            appContext = activity.applicationContext

            kotlin.run {
                // Only a real Boolean true starts perf statistics; a string "true" does not.
                val state = params["prefStatisticEnable"]
                if (state == true) {
                    startPerfStatistic(false)
                }
            }

            // Must be set before initGameSurface, which reads it to choose the view type.
            useTextureView = params["useTextureView"] as? Boolean

            // Absent becomes "". startGame later passes the value to startService.
            gameName = (params["gameName"] ?: "").toString()
            this@UnityMainProcessLauncher.params = params
            initGameSurface(activity)
            // View.post defers startGame to the view's message queue, so binding starts after this
            // block returns.
            view?.post {
                startGame(params)
            }
        }
    }

    /**
     * Binds the service and prepares the view. The event callback holds the launcher only through
     * a WeakReference.
     */
    private fun startGame(params: Map<String, Any>) {
        log(4, "init, game service start")
        val callback = LauncherEventCallback()
        callback.launcherRef = WeakReference(this@UnityMainProcessLauncher)
        callback.active.set(true)
        if (view is EventCapableView) {
            (view as EventCapableView).setEventCallback(callback)
        }
        // appContext!! relies on init having set it. The returned token is used by later unbinds
        // and crash reports.
        serviceToken = GameServiceManager.startService(
            appContext!!,
            gameName ?: "",
            this@UnityMainProcessLauncher
        )
        // Applied only when the key holds a Boolean. true makes the SurfaceView holder TRANSPARENT
        // or the TextureView non-opaque, and false does the opposite. An absent key leaves the
        // view's defaults.
        val isTransparent = params["transparentGLSurfaceView"] as? Boolean
        if(isTransparent != null) {
            if(useTextureView != true) {
                if (isTransparent) {
                    surfaceView?.holder?.setFormat(PixelFormat.TRANSPARENT)
                } else {
                    surfaceView?.holder?.setFormat(PixelFormat.OPAQUE)
                }
            } else {
                textureView?.isOpaque = !isTransparent
            }
        }
        log(4, "registerGameViewState")
        view?.apply {
            // Removing before adding keeps a single registration if startGame runs more than once.
            removeOnAttachStateChangeListener(detachListener)
            addOnAttachStateChangeListener(detachListener)
        }
        // Usually there is no proxy yet, so this queues a "resume_pause" task for the connection
        // drain to run.
        onResume()
    }

    /**
     * Unlike the other commands, nothing is queued here. With no live proxy, gameProxy is null and
     * the start request is dropped.
     */
    override fun start(activity: Activity?, params: Map<String, Any>) {
        runInStage(
            4,
            16,
            false
        ) {
            gameProxy?.start(params)
        }
    }

    override fun destroyGame() {
        // Reports a successful exit locally without calling the game process.
        onExitResult(null, null)

    }

    /**
     * The tag does not replace, so every message that waits for the service is kept and delivered
     * in order.
     */
    override fun sendMessage(action: String, extra: Map<String, Any>, id: Int) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.sendMessage(action, extra, id)
            } else {
                enqueue(WaitingTask("message", false) { aliveGameProcess()?.sendMessage(action, extra, id) }
                )
            }
        }
    }

    override fun addResource(path: String) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.addResource(path)
            } else {
                enqueue(WaitingTask("add_resource", false) { aliveGameProcess()?.addResource(path) }
                )
            }
        }
    }

    /**
     * onResume and onPause share the replacing "resume_pause" tag, so only the latest of them
     * survives while waiting. For example, a pause followed by a resume before connecting leaves a
     * single queued resume.
     */
    override fun onResume() {
        super.onResume()
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onResume()
            } else {
                enqueue(
                    WaitingTask("resume_pause", true) {
                        aliveGameProcess()?.onResume()
                    }
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onPause()
            } else {
                enqueue(
                    WaitingTask("resume_pause", true) {
                        aliveGameProcess()?.onPause()
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        // A queued destroy replaces any earlier queued destroy.
        runInStage(182, 128, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.destroy(instanceId)
            } else {
                enqueue(
                    WaitingTask("destroy", true) {
                        aliveGameProcess()?.destroy(instanceId)
                    }
                )
            }
        }
    }

    /**
     * The tag replaces, so only the last focus state that waited is delivered.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onWindowFocusChanged(hasFocus)
            } else {
                enqueue(
                    WaitingTask("focus_change", true) {
                        aliveGameProcess()?.onWindowFocusChanged(hasFocus)
                    }
                )
            }
        }
    }

    /**
     * The tag does not replace, so every waiting broadcast is kept with its own header and body
     * arrays.
     */
    override fun onRpcBroadcast(context: String, header: ByteArray, body: ByteArray) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onRpcBroadcast(context, header, body)
            } else {
                enqueue(WaitingTask("rpc_broadcast", false) {
                    aliveGameProcess()?.onRpcBroadcast(context, header, body)
                })
            }
        }
    }

    override fun onWebSocketOpen(extensions: String?, sessionId: Int) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onWebSocketOpen(extensions, sessionId)
            } else {
                enqueue(WaitingTask("websocket_open", false) {
                    aliveGameProcess()?.onWebSocketOpen(extensions, sessionId)
                })
            }
        }
    }

    override fun onWebSocketText(text: String, sessionId: Int) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onWebSocketText(text, sessionId)
            } else {
                enqueue(WaitingTask("websocket_text", false) {
                    aliveGameProcess()?.onWebSocketText(text, sessionId)
                })
            }
        }
    }

    override fun onWebSocketBinary(binary: ByteArray, sessionId: Int) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onWebSocketBinary(binary, sessionId)
            } else {
                enqueue(WaitingTask("websocket_binary", false) {
                    aliveGameProcess()?.onWebSocketBinary(binary, sessionId)
                })
            }
        }
    }

    override fun onWebSocketFailure(reason: String?, sessionId: Int) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onWebSocketFailure(reason, sessionId)
            } else {
                enqueue(WaitingTask("websocket_failure", false) {
                    aliveGameProcess()?.onWebSocketFailure(reason, sessionId)
                })
            }
        }
    }

    override fun onWebSocketClose(reason: String?, id: Int) {
        // Gated by runWhenAvailable instead of runInStage like the other network results. Once it
        // runs, it forwards or queues in the same way.
        runWhenAvailable {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onWebSocketClose(reason, id)
            } else {
                enqueue(WaitingTask("websocket_close", false) {
                    aliveGameProcess()?.onWebSocketClose(reason, id)
                })
            }
        }
    }

    override fun onHttpResponse(code: Int, header: String?, body: ByteArray, sessionId: Int) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onHttpResponse(code, header, body, sessionId)
            } else {
                enqueue(WaitingTask("http_response", false) {
                    aliveGameProcess()?.onHttpResponse(code, header, body, sessionId)
                })
            }
        }
    }

    override fun onHttpFailure(body: String?, sessionId: Int) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onHttpFailure(body, sessionId)
            } else {
                enqueue(WaitingTask("http_failure", false) {
                    aliveGameProcess()?.onHttpFailure(body, sessionId)
                })
            }
        }
    }

    override fun onDownloadSuccess(path: String, validate: Boolean, id: Int) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onDownloadSuccess(path, validate, id)
            } else {
                enqueue(WaitingTask("download_success", false) {
                    aliveGameProcess()?.onDownloadSuccess(path, validate, id)
                })
            }
        }
    }

    override fun onDownloadFailure(msg: String?, id: Int) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onDownloadFailure(msg, id)
            } else {
                enqueue(WaitingTask("download_failure", false) {
                    aliveGameProcess()?.onDownloadFailure(msg, id)
                })
            }
        }
    }

    /**
     * The tag replaces regardless of id, so while waiting only the newest progress report for any
     * download is kept. For example, progress 40 for id 1 followed by 70 for id 2 leaves only id
     * 2's report.
     */
    override fun onDownloadProgress(id: Int, progress: Long, speed: Int) {
        runInStage(182, null, false) {
            val proxy = aliveGameProcess()
            if (proxy != null) {
                proxy.onDownloadProgress(id, progress, speed)
            } else {
                enqueue(WaitingTask("download_progress", true) {
                    aliveGameProcess()?.onDownloadProgress(id, progress, speed)
                })
            }
        }
    }

    /**
     * Creates exactly one of the two views with the given context and leaves the other null.
     */
    private fun initGameSurface(context: Context) {
        if(useTextureView == true) {
            log(4, "create texture view")
            textureView =
                GameTextureView(context)
        } else {
            log(4, "create surface view")
            surfaceView =
                GameSurfaceView(context)
        }
    }

    /**
     * Reads the volatile field once. It rejects a missing binder, one reported dead by
     * isBinderAlive, or one that fails pingBinder; callers treat null as a reason to queue or
     * drop.
     */
    fun aliveGameProcess(): GameProcess? {
        val process = gameProcess
        val binder = process?.asBinder()
        if(binder == null || !binder.isBinderAlive || !binder.pingBinder()) {
            log(4, "GetGameProxy == null")
            return null
        }
        return gameProcess
    }


    /**
     * Maps the current stage to the result that was pending: stage 2 reports an init failure with
     * code 4, 16 a start failure, and 32 or 128 an exit failure. Other stages report nothing to
     * the host, but the service manager is told of the crash in every case.
     */
    fun onGameServiceCrash() {
        val stage = stage.get()
        when (stage) {
            2 -> {
                onInitResult(
                    4, "Game Service Crash"
                )
            }

            16 -> {
                onStartResult(
                    4, "Game Service Crash"
                )
            }

            32, 128 -> {
                onExitResult(
                    4, "Game Service Crash"
                )
            }

            else -> {

            }
        }
        GameServiceManager.onGameProcessCrash(serviceToken)
    }

    /**
     * Bridge entry point for other components to queue work. It goes through enqueue so the merge
     * rules apply.
     */
    override fun addToProxyQueue(task: WaitingTask) {
        enqueue(task)
    }

    /**
     * The merge runs inside post, so the task is in the queue only after the posted block has run.
     */
    fun enqueue(task: WaitingTask) {
        post {
            mergeTask(task)
        }
    }

    // a task that replaces same-tag tasks takes over the queued one's runnable instead of being added
    private fun mergeTask(newTask: WaitingTask) {
        var merged = false
        if (newTask.replaceSameTag) {
            // Only the first queued task with the same tag is changed, and it keeps its place. For
            // example, with [resume_pause(resume), message] queued, an incoming pause swaps the
            // first task's runnable, and the pause still runs before the message.
            val iterator = queue.iterator()
            while (iterator.hasNext()) {
                val exist = iterator.next()
                if (exist.tag == newTask.tag) {
                    exist.runnable = newTask.runnable
                    merged = true
                    break
                }
            }
        }
        // A task that does not replace, or finds no match, is appended at the tail.
        if (!merged) {
            queue.offer(newTask)
        }
    }
}
