/*
 * Runs a game engine in a separate service process and drives it from the host activity.
 * startGameService starts the service through GameServiceManager. onServiceConnected wraps the
 * binder in a ServiceProxy, sends the game info together with proxyConfig, and runs every task
 * queued while no connection existed. proxyConfig's listener turns calls from the game process
 * into launcher results and UI-thread tasks. Until a live proxy exists, lifecycle events, messages
 * and network or download results are queued as ServiceTask objects, and mergeable ones collapse
 * onto an earlier entry with the same tag. bindState lets an unbind requested mid-bind happen once
 * the connection arrives, and a disconnect leads to tryReconnect, which may restart the service
 * twice.
 */
package com.garvitor.unity3d.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import com.garvitor.gamebase.log.Log
import com.garvitor.sepservice.message.GameMsgCenter
import com.garvitor.sepservice.service.GameServiceManager
import com.garvitor.sepservice.service.IGameServiceConnection
import com.garvitor.sepservice.service.ILauncherStageListener
import com.garvitor.sepservice.stat.SubprocessStat
import com.garvitor.unity3d.GameProxy
import com.garvitor.unity3d.GameProxyConfig
import com.garvitor.unity3d.listener.LauncherListener
import com.garvitor.unity3d.proxy.ReconnectTask
import com.garvitor.unity3d.proxy.ServiceProxy
import com.garvitor.unity3d.service.binding.ServiceBinding
import com.garvitor.unity3d.service.ServiceTask
import com.garvitor.unity3d.input.EventCallback
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue

/**
 * Serves as the Android ServiceConnection passed to GameServiceManager and as the
 * IGameServiceConnection it talks to. The binder-backed gameProxy is reached through
 * gameEngineProxy, which returns it only while the binder is alive.
 */
internal open class SPMainGameLauncher
: BaseGameLauncher(), ServiceConnection, IGameServiceConnection {

    /**
     * GameProxy对象
     */
    @Volatile
    private var gameProxy: GameProxy? = null

    /**
     * 上下文
     */
    private var appContext: Context? = null
    // Context for starting and unbinding the service. tryReconnect will not restart without it,
    // and a releasing unbindService clears it.
    private var activity: Activity? = null

    // Incremented by tryReconnect once per restart and capped by its check at 2. A value above
    // zero also switches extend messages from being cached to being answered locally. Nothing in
    // this class resets it.
    private var reconnectCount = 0

    /**
     * 绑定类型
     * 0 未绑定
     * 1 发起了绑定，回调未返回
     * 2 已绑定，且回调已返回
     * 3 发起了去绑定
     */
    @Volatile
    private var bindState: Int = BIND_STATE_NONE

    // Handle returned by GameServiceManager.startService. It is passed back for unbinding (as -1
    // when null), for crash reports and for exception counts.
    internal var serviceId: Int? = null

    private companion object {
        @Deprecated("")
        const val BIND_STATE_NONE = 0
        @Deprecated("")
        const val BIND_STATE_CALL_BIND = 1
        @Deprecated("")
        const val BIND_STATE_BIND_SUCCESS = 2
        @Deprecated("")
        const val BIND_STATE_CALL_UNBIND = 3

        @Deprecated("")
        const val INTERCEPT_MSG_ACTION = "hg.getGameExtendMsg"
        @Deprecated("")
        const val INTERCEPT_MSG_CALLBACK = "hg.getGameExtendMsg.callback"
        @Deprecated("")
        const val MSG_BODY_ID = "objectId"
        @Deprecated("")
        const val MSG_BODY_DATA = "jsonData"

        /**
         * Restarts only when an activity exists, the stage is strictly between INIT and EXITING,
         * autoRestart is on and reconnectCount is below 2. For example, with reconnectCount at 1
         * the check passes and the count becomes 2, so the next failure goes to onServiceCrash
         * instead. A restart stores the current game state map in a ReconnectTask on proxyConfig,
         * reports the old serviceId as crashed, and replaces serviceId with the new service's
         * handle.
         */
        @JvmStatic
        private fun tryReconnect(launcher: SPMainGameLauncher, reason: Int) {
            var restart = false
            // 如果游戏未退出，在这里尝试重试
            val activity = launcher.activity
            val curStage = launcher.gameStage.get()
            if (activity != null
                    && curStage < BaseGameLauncher.GameStage.EXITING
                    && curStage > BaseGameLauncher.GameStage.INIT
                    && launcher.autoRestart
                    && launcher.reconnectCount < 2) {
                launcher.reconnectCount++
                restart = true
            }
            if (activity != null && restart) {
                val map = launcher.getGameStateMap()
                launcher.log(6, "start reconnectService curStage:" + BaseGameLauncher.GameStage.toString(launcher.gameStage.get()))
                launcher.proxyConfig.reconnectTask = ReconnectTask(launcher, map, reason)
                GameServiceManager.onGameProcessCrash(launcher.serviceId)
                // Only NONE is promoted. A CALL_UNBIND left by onServiceException stays, so the
                // next onServiceConnected unbinds right after setting BIND_SUCCESS.
                if (launcher.bindState == BIND_STATE_NONE) {
                    launcher.bindState = BIND_STATE_CALL_BIND
                }
                // Uses the same ServiceBinding lock as startGameService, so both start paths read
                // bindFlags and call startService under one monitor.
                launcher.serviceId = synchronized(ServiceBinding) {
                    GameServiceManager.startService(activity,
                            launcher,
                            ServiceBinding.bindFlags)
                }
            } else {
                launcher.log(6, "game service not restart cur: ${launcher.reconnectCount}, act: ${activity?.javaClass?.name}")
                launcher.onServiceCrash(reason)
            }
        }

        /**
         * Asks a live proxy to exit this instanceId and does nothing when gameEngineProxy is null.
         */
        private fun cleanGameEngineState(launcher: SPMainGameLauncher) {
            val gameEngineProxy = launcher.gameEngineProxy
            gameEngineProxy?.exit(launcher.instanceId)
        }

        /**
         * For a mergeable task, the first queued task with an equal tag keeps its place but takes
         * the new runnable. For example, a queued resume_pause that calls onResume, followed by a
         * resume_pause that calls onPause, leaves one entry that calls onPause. Non-mergeable
         * tasks, and mergeable ones with no matching tag, are appended at the tail.
         */
        private fun addToQueue(newTask: ServiceTask, launcher: SPMainGameLauncher) {
            var add = true
            if (newTask.mergeable) {
                // 检测队列中是否存在同标记的任务，如果存在则只更新第一个的runnable
                for (task in launcher.taskQueue) {
                    if (task.tag == newTask.tag) {
                        task.runnable = newTask.runnable
                        add = false
                        break
                    }
                }
            }
            if (add) {
                launcher.taskQueue.offer(newTask)
            }
        }
    }

    override fun onStageChange(stage: Int) {
        super.onStageChange(stage)

        when (stage) {
            // Uses the default fromRelease = true, so besides unbinding it drops the proxy, the
            // task queue and the activity and context references.
            GameStage.DESTROY -> unbindService()
        }
    }

    override fun getProcessTag(): String {
        // Combines instanceId and gid, using an empty string when gid is null.
        return "MainProcessUnityLauncher${instanceId}_${gid ?: ""}"
    }

    // Every input and surface callback goes only to a live proxy and is dropped, not queued, when
    // none exists. The key and touch handlers return true either way, so events count as consumed
    // even with no engine connected.
    override fun createInputListener(): EventCallback {
        return object : EventCallback {
            override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
                val gameProxy = gameEngineProxy
                gameProxy?.onKeyDown(keyCode, event)
                return true
            }

            override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
                val gameProxy = gameEngineProxy
                gameProxy?.onKeyUp(keyCode, event)
                return true
            }

            override fun onTouchEvent(event: MotionEvent?): Boolean {
                val gameProxy = gameEngineProxy
                gameProxy?.onTouchEvent(event)
                return true
            }

            override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?): Boolean {
                val gameProxy = gameEngineProxy
                gameProxy?.onKeyMultiple(keyCode, repeatCount, event)
                return true
            }

            override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
                val gameProxy = gameEngineProxy
                gameProxy?.onKeyLongPress(keyCode, event)
                return true
            }

            override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
                val gameProxy = gameEngineProxy
                gameProxy?.onGenericMotionEvent(event)
                return true
            }

            override fun surfaceChanged(surface: Surface?, format: Int, width: Int, height: Int) {
                gameEngineProxy?.onSurfaceChanged(surface)
            }

            override fun surfaceDestroyed(surface: Surface?) {
                gameEngineProxy?.onSurfaceDestroyed(surface)
            }

            override fun surfaceCreated(surface: Surface?) {
                gameEngineProxy?.onSurfaceCreated(surface)
            }
        }
    }
    /**************************bind service callbacks**********************************/
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        log(4, "init, game service connected, queue: ${taskQueue.size}, gameViewInvalid: $gameViewInvalid")

        // Records the bind result before any early return, so the stat is counted even when the
        // connection is thrown away.
        getSubProcessStat()?.onRecBindResult()
        // If the game view was invalidated before the bind returned, no proxy is built. Setting
        // CALL_UNBIND first means unbindService sees a state of at least BIND_SUCCESS and really
        // unbinds instead of only marking.
        if (gameViewInvalid) {
            // view被销毁了，需要尝试去绑
            bindState = BIND_STATE_CALL_UNBIND
            unbindService()
            return
        }
        val newProxy = ServiceProxy(GameProxy.Stub.asInterface(service), instanceId)
        // Which result a transfer error reports depends on the stage when it runs on the UI
        // thread. INIT fails init; INIT_SUCCESS moves to STARTING and fails start; START_SUCCESS
        // moves to EXITING and fails exit. Other stages report nothing, and all three results use
        // code 103.
        newProxy.transferErrorCallback = {
            runOnUI(Runnable {
                val curStage = gameStage.get()
                if (curStage == GameStage.INIT) {
                    onInitResult(103, "Game Process transfer error")
                } else if (curStage == GameStage.INIT_SUCCESS) {
                    setStage(GameStage.STARTING)
                    onStartResult(103, "Game Process transfer error")
                } else if (curStage == GameStage.START_SUCCESS) {
                    setStage(GameStage.EXITING)
                    onExitResult(103, "Game Process transfer error")
                }
            })
        }
        // Assigned before notifyGameInfo and the queue drain, because both read it back through
        // gameEngineProxy and would see null otherwise.
        gameProxy = newProxy
        notifyGameInfo()
        var task : ServiceTask? = null
        // Runs queued tasks in insertion order on this thread until poll returns null. Each
        // runnable reads gameEngineProxy again, so a task is silently skipped if the binder dies
        // during the drain.
        do {
            task = taskQueue.poll()

            if (task != null) {
                log(4, "execute queue task: ${task.tag}")
                Log.i("ServiceWaitingTask", "execute tag:" + task.tag)
                task.runnable?.run()
            }

        } while (task != null)
        log(4, "execute queue task finish")
        // Applied only after the game info has been sent and all queued work has run.
        applyGameInfo(getGameInfo())

        // BIND_SUCCESS is set only after the queue is drained. If an unbind was requested while
        // binding, the old CALL_UNBIND value triggers the real unbind now that the state allows
        // it.
        val oldBindState = bindState
        bindState = BIND_STATE_BIND_SUCCESS
        if (oldBindState == BIND_STATE_CALL_UNBIND) {
            unbindService()
        }

    }

    override fun getRealConnection(): ServiceConnection {
        // Hands out this launcher itself as the ServiceConnection.
        return this
    }

    override fun getGameId(): String? {
        return gameName
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // A lost connection is handled as a service exception with reason 102.
        onServiceException(102)
    }

    override fun getSubProcessStat(): SubprocessStat? {
        // Returns null when either processHolder or its service is null.
        return processHolder?.service?.subProcessStat
    }

    override fun onViewInvalidated() {
        // Set before the base handling so that a connection arriving later is unbound at once
        // instead of used.
        gameViewInvalid = true
        super.onViewInvalidated()
    }

    override fun setLauncherStageListener(listener: ILauncherStageListener) {
        // The listener is not registered directly; it is wrapped in a LauncherStageObserver that
        // follows the game stage.
        addGameStageObserver(LauncherStageObserver(listener))
    }

    // Copies arg1, arg2, what and obj.toString() into a Bundle under the keys that receiveGameMsg
    // reads on the way back. With no live proxy the message is dropped, not queued.
    override fun sendGameMessage(handleId: String, gameMsg: Message) {
        gameEngineProxy?.let {
            val bundle = Bundle()
            bundle.putInt("arg1", gameMsg.arg1)
            bundle.putInt("arg2", gameMsg.arg2)
            bundle.putInt("what", gameMsg.what)
            bundle.putString("data", gameMsg.obj.toString())
            it.sendGameMsg(handleId, bundle)
        }
    }

    // Returns the "data" entry of the reply map, or null when there is no live proxy or no reply.
    override fun sendGameMessageSync(handleId: String, gameMsg: Message): Any? {
        gameEngineProxy?.let {
            val bundle = Bundle()
            bundle.putInt("arg1", gameMsg.arg1)
            bundle.putInt("arg2", gameMsg.arg2)
            bundle.putInt("what", gameMsg.what)
            bundle.putString("data", gameMsg.obj.toString())
            val map = it.sendGameMsgSync(handleId, bundle)
            return map?.get("data")
        }
        return null
    }

    /**
     * 处理来自游戏进程的通信
     */
    private val proxyConfig: GameProxyConfig = run {
        val proxyConfig = GameProxyConfig()
        proxyConfig.setListener(object : LauncherListener {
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

            override fun onExitSuccess() {
                log(4, "game proxy onExitSuccess")
                onExitResult(null, null)
            }

            override fun onExitFailure(code: Int, reason: String?) {
                log(4, "game proxy onExitFailure reason: $reason, code: $code")
                onExitResult(code, reason)
            }

            override fun onAddResourceSuccess(file: String?) {
                runOnUI(AddResourceSuccessTask(this@SPMainGameLauncher, file))
            }

            override fun onAddResourceFailure(file: String?, code: Int, reason: String?) {
                runOnUI(AddResourceFailureTask(this@SPMainGameLauncher, file, code, reason))
            }

            override fun onReceiveMessage(action: String?, body: MutableMap<out Any, out Any>?, objectId: Int, needSimplify: Boolean) {
                // After a reconnect an extend-message request is answered here and goes no further.
                if (replyExtendMsg(action ?: "", (body ?: emptyMap<String, Any>()) as Map<String, Any>, objectId)) return
                runOnUI(ReceiveMessageTask(action, body, this@SPMainGameLauncher, objectId, needSimplify))
            }

            override fun onOtherMethodResult(method: String?, result: String?) {
                runOnUI(OtherMethodResultTask(this@SPMainGameLauncher, method, result))
            }

            override fun onReceiveMessageSync(action: String?, body: MutableMap<out Any, out Any>?, objectId: Int): String {
                // Answered directly on the calling thread by the callback, unlike the asynchronous
                // onReceiveMessage. It returns an empty string when there is no callback or it
                // returns null.
                val cb = callback
                val res = cb?.onReceiveMessageSync(action ?: "", (body ?: emptyMap<String, Any>()) as Map<String, Any>, objectId)
                return res ?: ""
            }

            override fun onReportException(level: Int, tag: String?, content: String?, extra: String?, errorId: String?) {
                // Counted against the current serviceId before the report is posted to the UI
                // thread.
                GameServiceManager.getNewGameException(level, tag, content, extra, serviceId)

                runOnUI(ReportExceptionTask(this@SPMainGameLauncher, level, tag, content, extra, errorId))
            }

            override fun onReportStatistic(tag: String?, eventData: String?) {
                runOnUI(ReportStatisticTask(this@SPMainGameLauncher, tag, eventData))
            }

            override fun sendRpc(context: String?, header: ByteArray?, body: ByteArray?) {
                runOnUI(SendRpcTask(this@SPMainGameLauncher, context, header, body))
            }

            override fun openWebSocket(url: String?, header: String?, id: Int) {
                runOnUI(OpenWebSocketTask(this@SPMainGameLauncher, url, header, id))
            }

            override fun sendWebSocketText(text: String?, id: Int) {
                runOnUI(SendWebSocketTextTask(this@SPMainGameLauncher, text, id))
            }

            override fun sendWebSocketBinary(binary: ByteArray?, id: Int) {
                runOnUI(SendWebSocketBinaryTask(this@SPMainGameLauncher, binary, id))
            }

            override fun closeWebSocket(id: Int) {
                runOnUI(CloseWebSocketTask(this@SPMainGameLauncher, id))
            }

            override fun sendHttp(method: Int, url: String?, header: ByteArray?, body: String?, bodyLength: Int, id: Int, connectTimeout: Int, readTimeout: Int, writeTimeout: Int) {
                runOnUI(SendHttpTask(this@SPMainGameLauncher, method, url, header, body, bodyLength, id, connectTimeout, readTimeout, writeTimeout))
            }

            override fun cancelHttp(id: Int) {
                runOnUI(CancelHttpTask(this@SPMainGameLauncher, id))
            }

            override fun downloadFile(url: String?, id: Int) {
                runOnUI(DownloadFileTask(this@SPMainGameLauncher, url, id))
            }

            // Exits the engine instance on the UI thread and returns false to the game process.
            override fun onCrashHappen(reason: String?, stack: String?, isFatal: Boolean): Boolean {
                log(6, "onCrashHappen$stack")
                runOnUI(Runnable { cleanGameEngineState(this@SPMainGameLauncher) })
                return false
            }

            // Does nothing when processHolder is null.
            override fun reconnectService(reason: Int, retryDelay: Int) {
                val holder = processHolder
                holder?.reconnect(reason, retryDelay)
            }

            // Rebuilds a Message from the Bundle keys written by sendGameMessage, with data
            // defaulting to an empty string.
            override fun receiveGameMsg(handleId: String, msg: Bundle) {
                log(4, "receiveGameMsg:$handleId")
                GameMsgCenter.handleMsg(handleId, Message.obtain().apply {
                    arg1 = msg.getInt("arg1")
                    arg2 = msg.getInt("arg2")
                    what = msg.getInt("what")
                    obj = msg.getString("data", "")
                })
            }

            // Wraps the handler's result under "data", the same key sendGameMessageSync reads from
            // its reply.
            override fun receiveGameMsgSync(handleId: String, msg: Bundle): MutableMap<Any, Any> {
                log(4, "receiveGameMsgSync:$handleId")
                return GameMsgCenter.handleSyncMsg(handleId, Message.obtain().apply {
                    arg1 = msg.getInt("arg1")
                    arg2 = msg.getInt("arg2")
                    what = msg.getInt("what")
                    obj = msg.getString("data", "")
                }).let { hashMapOf("data" to it) }
            }
        })
        proxyConfig
    }

    /*************************to GameProxy**********************/

    override fun notifyGameInfo() {
        // Sends the game info map, instanceId and proxyConfig. It is a no-op without a live proxy,
        // and onServiceConnected calls it once one is set.
        gameEngineProxy?.initGame(getGameInfo() as? Map<out Any?, Any?>?, instanceId, proxyConfig)
    }


    override fun sendGameState() {
        // Dropped, not queued, when there is no live proxy.
        gameEngineProxy?.updateGameState(getGameStateMap() as? Map<out Any?, Any?>?)
    }

    // With a live proxy the exit is sent at once. Otherwise a mergeable "exit" task is queued only
    // while bindState is NONE or CALL_BIND, so it runs when the connection arrives. With
    // BIND_SUCCESS or CALL_UNBIND but a dead binder, nothing is sent or queued.
    override fun exitGameEngine() {
        val gameProxy = gameEngineProxy
        if (gameProxy != null) {
            log(3, "cleanGameEngineState call exit")
            gameProxy.exit(instanceId)
        } else {
            log(3, "exitNativeGameEngine, current bindState: " + when (bindState) {
                BIND_STATE_CALL_BIND -> "call_bind"
                BIND_STATE_BIND_SUCCESS -> "bind_success"
                BIND_STATE_CALL_UNBIND -> "want_unbind"
                else -> "bind_none"
            })
            if (bindState == BIND_STATE_NONE || bindState == BIND_STATE_CALL_BIND) {
                enqueueTask(ServiceTask("exit", true, Runnable {
                    cleanGameEngineState(this)
                }))
            }
        }
    }

    /***************some internal functions***************/
    override fun supportsReconnect(): Boolean {
        return false
    }

    override fun initConfig(activity: Activity?, params: Map<String, Any>) {
        // Overrides autoRestart only when auto_restart holds a Boolean; any other value or a
        // missing key keeps the current setting.
        autoRestart = params.get("auto_restart") as? Boolean ?: autoRestart
        appContext = activity?.applicationContext
        this.activity = activity
        super.initConfig(activity, params)
    }

    override fun startGameService() {
        log(4, "init, start game service")
        // Marked before the start call. If activity is null, nothing is started, but the state
        // still reads CALL_BIND.
        if (bindState == BIND_STATE_NONE) {
            bindState = BIND_STATE_CALL_BIND
        }
        getSubProcessStat()?.onBindStart()
        activity
                ?.let {
                    serviceId = synchronized(ServiceBinding) {
                        GameServiceManager.startService(it,
                                this,
                                ServiceBinding.bindFlags)
                    }
                }
    }

    override fun sendMessage(action: String, extra: Map<String, Any>, objectId: Int) {
        // On the task handler, the message goes straight to a live proxy or is queued as a
        // non-mergeable task, so every message is kept in order. cacheExtendMsg only records an
        // extend callback body here; because it returns false, the message always goes on.
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (cacheExtendMsg(action, extra)) {
                // 消息被拦截，不发送
            } else if (gameProxy == null) {
                enqueueTask(ServiceTask("message", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.sendMessage(action, extra, objectId)
                }))
            } else {
                gameProxy.sendMessage(action, extra, objectId)
            }
        }
    }

    override fun addResource(path: String) {
        // Each resource path is kept as its own non-mergeable task while disconnected.
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("add_resource", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.addResource(path)
                }))
            } else {
                gameProxy.addResource(path)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Resume and pause share the mergeable tag resume_pause. While disconnected, only the
        // latest of them survives, at the queue position of the first one.
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("resume_pause", mergeable = true, runnable = Runnable {
                    gameEngineProxy?.onResume()
                }))
            } else {
                gameProxy.onResume()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("resume_pause", mergeable = true, runnable = Runnable {
                    gameEngineProxy?.onPause()
                }))
            } else {
                gameProxy.onPause()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Mergeable, so a disconnected burst of focus changes delivers only the last hasFocus
        // value.
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("focus_change", mergeable = true, runnable = Runnable {
                    gameEngineProxy?.onWindowFocusChanged(hasFocus)
                }))
            } else {
                gameProxy.onWindowFocusChanged(hasFocus)
            }
        }

    }

    override fun onRpcBroadcast(context: String, header: ByteArray, body: ByteArray) {
        // RPC broadcasts are non-mergeable, so each one is delivered in order after connection.
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("rpc_broadcast", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.onRpcBroadcast(context, header, body)
                }))
            } else {
                gameProxy.onRpcBroadcast(context, header, body)
            }
        }
    }

    override fun onWebSocketOpen(extendMsg: String?, id: Int) {
        // WebSocket events and HTTP results below each use a distinct non-mergeable tag, so every
        // event survives a disconnect and keeps its order in the queue.
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("websocket_open", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.onWebSocketOpen(extendMsg, id)
                }))
            } else {
                gameProxy.onWebSocketOpen(extendMsg, id)
            }
        }
    }

    override fun onWebSocketText(text: String, id: Int) {
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("websocket_text", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.onWebSocketText(text, id)
                }))
            } else {
                gameProxy.onWebSocketText(text, id)
            }
        }
    }

    override fun onWebSocketBinary(binary: ByteArray, id: Int) {
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("websocket_binary", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.onWebSocketBinary(binary, id)
                }))
            } else {
                gameProxy.onWebSocketBinary(binary, id)
            }
        }
    }

    override fun onWebSocketFailure(error: String?, id: Int) {
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("websocket_failure", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.onWebSocketFailure(error, id)
                }))
            } else {
                gameProxy.onWebSocketFailure(error, id)
            }
        }
    }

    override fun onWebSocketClose(reason: String?, id: Int) {
        // Scheduled with post instead of dispatch on the task handler like the other WebSocket
        // callbacks, so its ordering relative to them depends on those two schedulers.
        post {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("websocket_close", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.onWebSocketClose(reason, id)
                }))
            } else {
                gameProxy.onWebSocketClose(reason, id)
            }
        }
    }

    override fun onHttpResponse(id: Int, error: String?, body: ByteArray, code: Int) {
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("http_response", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.onHttpResponse(id, error, body, code)
                }))
            } else {
                gameProxy.onHttpResponse(id, error, body, code)
            }
        }
    }

    override fun onHttpFailure(error: String?, id: Int) {
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("http_failure", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.onHttpFailure(error, id)
                }))
            } else {
                gameProxy.onHttpFailure(error, id)
            }
        }
    }

    // Download progress is mergeable by kind only. While disconnected, two progress updates for
    // ids 1 and 2 leave just the id 2 call. Each success and failure is kept.
    override fun onDownloadSuccess(path: String, overwrite: Boolean, id: Int) {
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("download_success", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.onDownloadSuccess(path, overwrite, id)
                }))
            } else {
                gameProxy.onDownloadSuccess(path, overwrite, id)
            }
        }

    }

    override fun onDownloadFailure(error: String?, id: Int) {
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("download_failure", mergeable = false, runnable = Runnable {
                    gameEngineProxy?.onDownloadFailure(error, id)
                }))
            } else {
                gameProxy.onDownloadFailure(error, id)
            }
        }
    }

    override fun onDownloadProgress(percentage: Int, total: Long, id: Int) {
        dispatch(getTaskHandler(), null, false) {
            val gameProxy = gameEngineProxy
            if (gameProxy == null) {
                enqueueTask(ServiceTask("download_progress", mergeable = true, runnable = Runnable {
                    gameEngineProxy?.onDownloadProgress(percentage, total, id)
                }))
            } else {
                gameProxy.onDownloadProgress(percentage, total, id)
            }
        }
    }

    override fun onLowMemory() {
    }

    override fun releaseGame(isExit: Boolean) {
        super.releaseGame(isExit)
        // Puts a fresh SubprocessStat for this instanceId on the holder's service, if there is
        // one, after the base release.
        processHolder?.service?.subProcessStat = SubprocessStat(instanceId)
    }

    /**
     * 只有binder存活且能ping通时才返回代理
     */
    private val gameEngineProxy: GameProxy?
        get() {
            val binder = gameProxy?.asBinder()
            return if (binder != null && binder.isBinderAlive && binder.pingBinder()) {
                gameProxy
            } else {
                log(4, "GetGameProxy == null")
                null
            }
        }

    // Body of the last extend-message callback sent before any reconnect. replyExtendMsg reuses it
    // after a reconnect.
    private var extendMsgMap: Map<String, Any>? = null

    /**
     * 未发生重连时缓存发往游戏的扩展消息回调内容
     * @return 始终为false，消息照常发送
     */
    private fun cacheExtendMsg(action: String?, body: Map<String, Any>?): Boolean {
        // Caches only while reconnectCount is zero or less, so bodies sent after a reconnect do
        // not replace the cached one.
        if (action == INTERCEPT_MSG_CALLBACK && reconnectCount <= 0) {
            extendMsgMap = body
        }
        return false
    }

    // After a reconnect, answers the game's extend request from a copy of the cached map, or an
    // empty map if nothing was cached. The id is taken from the request's objectId when it is a
    // Long, and otherwise from the objectId argument. For example, body objectId 7L gives 7, while
    // an Int 7 in the body falls back to the argument. The reply goes through sendMessage, where
    // cacheExtendMsg skips caching because reconnectCount is above zero.
    private fun replyExtendMsg(action: String, body: Map<String, Any>, objectId: Int): Boolean {
        var replied = false
        if (action == INTERCEPT_MSG_ACTION && reconnectCount > 0) {
            val msg = HashMap<String, Any>(extendMsgMap ?: emptyMap<String, Any>())
            msg[MSG_BODY_ID] = body["objectId"] as? Long ?: objectId.toLong()
            sendMessage(INTERCEPT_MSG_CALLBACK, msg, objectId)
            replied = true
        }
        return replied
    }

    /**
     * 上报子进程重启统计
     */
    private fun statIfReConnect(from: Int, errorCode: Int) {
        // Returns early without a callback. Otherwise it reports the source, current stage,
        // reconnectCount as times, the error code, and gid or an empty string as one JSON string.
        val cb = callback ?: return
        val jsonObj = JSONObject()
        jsonObj.put("function_id", "sp_restart")
        jsonObj.put("from", from)
        jsonObj.put("stage", gameStage.get())
        jsonObj.put("times", reconnectCount)
        jsonObj.put("errorCode", errorCode)
        jsonObj.put("gid", gid ?: "")
        cb.onReportStatistic("20027425", jsonObj.toString())
    }

    /**
     * 游戏进程崩溃了
     */
    internal fun onServiceCrash(reason: Int) {
        // Turns a crash into the result for the current stage: INIT fails init, STARTING fails
        // start, and START_SUCCESS or EXITING fail exit, each with reason as the code. Other
        // stages, such as INIT_SUCCESS, report no result, but the crash is reported to
        // GameServiceManager in every case.
        val curStage = gameStage.get()
        when {
            curStage == GameStage.INIT -> onInitResult(reason, "Game Service Crash")
            curStage == GameStage.STARTING -> onStartResult(reason, "Game Service Crash")
            (curStage == GameStage.START_SUCCESS || curStage == GameStage.EXITING) -> onExitResult(reason, "Game Service Crash")
        }

        GameServiceManager.onGameProcessCrash(serviceId)
    }

    // Unbinds with fromRelease = false, so the activity, context and queued tasks survive for a
    // restart. Clearing gameProxy makes later calls queue until a new connection arrives, and the
    // reconnect decision is posted to the UI thread.
    internal fun onServiceException(reason: Int) {
        //记录游戏进程异常
        unbindService(false)
        GameServiceManager.onGameProcessCrash(serviceId)
        log(6, "game service exception from:${reason}")
        gameProxy = null
        runOnUI(Runnable { tryReconnect(this, reason) })
    }

    @Synchronized
    fun unbindService(fromRelease: Boolean = true) {
        if (bindState >= BIND_STATE_BIND_SUCCESS) {
            bindState = BIND_STATE_NONE
            val act = activity
            if (act != null) {
                log(3, "unbindService")
                GameServiceManager.unbindService(act,
                        this,
                        serviceId ?: -1)
            }
            if (fromRelease) {
                log(4, "releaseResources")
                gameProxy = null
                taskQueue.clear()
                activity = null
                appContext = null
            }
        } else {
            bindState = BIND_STATE_CALL_UNBIND
        }
    }

    // Set by onViewInvalidated and not cleared in this class, so every connection after it is
    // unbound at once.
    private var gameViewInvalid = false

    /**
     * 游戏相关的任务队列
     *
     * mergeable：任务是否可以合并
     * tag：任务标记，用于检测队列是否已经存在了该任务
     *
     * 游戏服务连接前，相关操作会放入该队列，连接成功后执行
     */
    private val taskQueue = LinkedBlockingQueue<ServiceTask>()

    // Starts false and is set only from initConfig; tryReconnect restarts nothing while it is
    // false.
    private var autoRestart = false

    // Every queue insertion in this class goes through here, posting addToQueue with runOnUI
    // instead of touching the queue directly.
    private fun enqueueTask(task: ServiceTask) {
        runOnUI(Runnable {
            addToQueue(task, this)
        })
    }
}
