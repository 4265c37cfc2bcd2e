/*
 * Runs the Android-side lifecycle of one embedded Unity game as a bit-flag stage machine, and
 * relays messages between the game and a host callback. Stage results from the game (init, start,
 * exit), the game's own exit requests and game-view detach events are all posted to the main
 * thread. The companion tasks there check the current stage, move to the next one and notify the
 * callback. Moving to a new stage notifies registered observers, and reaching DESTROY clears them.
 * Incoming game messages are parsed from JSON: the synchronous business call is answered inline,
 * and every other method goes to a worker thread where dispatchMessage turns it into a callback
 * call.
 */
package com.garvitor.unity3d.launcher

import android.util.Log
import android.view.View
import app.metrics.FpsStatistics
import app.unity.launcher.LauncherLog
import app.unity.launcher.MainDispatcher
import app.unity.launcher.StageChangeListener
import com.garvitor.unity3d.GameConstants
import com.garvitor.unity3d.IGameLauncher
import com.garvitor.unity3d.UnityLauncherManager
import com.garvitor.unity3d.toUnityJson
import com.garvitor.unity3d.toUnityMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Subclasses provide the game-specific work, such as onCleanup, and feed results back through the
 * internal on*Result methods.
 */
abstract class AbsUnityGameLauncher :
    IGameLauncher {

    companion object {
        internal const val TAG = "UnityLauncher"

        /**
         * These strings match the "method" field of the JSON exchanged with the game; getJSON
         * writes it for outgoing calls and onMessageResult reads it from incoming ones.
         */
        const val METHOD_START_RUNTIME = "startRuntime"
        const val METHOD_START_GAME = "startGame"
        const val METHOD_EXIT_GAME = "exitGame"

        const val METHOD_BUSINESS_SYNC = "callBusinessSync"
        const val METHOD_BUSINESS = "callBusiness"
        const val METHOD_REPORT_EXCEPTION = "reportException"
        const val METHOD_SEND_RPC = "sendRpc"

        const val METHOD_OPEN_WEBSOCKET = "openWebSocket"
        const val METHOD_CLOSE_WEBSOCKET = "closeWebSocket"
        const val METHOD_SEND_WS_TEXT = "sendWebSocketText"
        const val METHOD_SEND_WS_BINARY = "sendWebSocketBinary"
        const val METHOD_SEND_HTTP = "sendHttp"
        const val METHOD_CANCEL_HTTP = "cancelHttp"
        const val METHOD_DOWNLOAD_FILE = "downloadFile"

        const val METHOD_GET_FPS = "getGameFpsInfo"

        /**
         * Keys inside "params" for business messages, read by both the synchronous and
         * asynchronous business paths.
         */
        const val BUSINESS_TYPE = "type"
        const val BUSINESS_BODY = "body"



        /**
         * Swallows and logs any Exception so a failing block cannot take down the worker thread.
         */
        private fun runSafely(block: () -> Unit) {
            try {
                block.invoke()
            } catch (e: Exception) {
                LauncherLog.logErrorWithCause(TAG, "run block throw exception", e)
            }
        }

        private fun runIfStage(
            launcher: AbsUnityGameLauncher,
            stage: Int,
            target: Int?,
            runOnWorker: Boolean,
            block: () -> Unit
        ) {
            // The stage argument is a mask, so one check accepts several stages; for example 182
            // (2+4+16+32+128) accepts INIT through EXITING but not NONE, the fail and exit
            // results, or DESTROY.
            if ((launcher.stage.get() and stage) != 0) {
                // A non-null target moves the stage before the block runs, so the move sticks even
                // if the block then throws.
                if (target != null) {
                    val last = launcher.stage.get()
                    launcher.setStage(target)
                    launcher.log(
                        Log.INFO,
                        "launcher set new stage: ${StageNames.toStageName(target)}, last: ${
                            StageNames.toStageName(last)
                        }"
                    )
                }
                // On the worker path the block runs later on another thread, so the stage may have
                // changed again by the time it executes.
                if (runOnWorker) MainDispatcher.postToWorker(Runnable {
                    runSafely(block)
                }) else {
                    try {
                        block.invoke()
                    } catch (e: Exception) {
                        LauncherLog.logErrorWithCause(TAG, "run block throw exception", e)
                    }
                }
            } else {
                launcher.log(
                    Log.WARN,
                    "launcher is not available, match: $stage, current: ${StageNames.toStageName(launcher.stage.get())}, target: ${
                        StageNames.toStageName(target)
                    }"
                )
            }
        }

        /**
         * Runs on the main thread through onGameReady and needs no stage check.
         */
        private fun onGameReadyTask(launcher: AbsUnityGameLauncher) {
            launcher.getCallback()?.onReady()
        }

        /**
         * Results that arrive outside INIT are dropped silently. On failure the error is stored
         * first, so a later exit reports it, and the stage passes through INIT_FAIL to DESTROY,
         * which also clears the observers.
         */
        private fun onInitResultTask(
            launcher: AbsUnityGameLauncher,
            errorCode: Int?,
            errorReason: String?
        ) {
            // INIT
            if (launcher.stage.get() == 2) {
                if (errorCode == null) {
                    // INIT_SUCCESS
                    launcher.setStage(4)
                    launcher.getCallback()?.onInitSuccess()
                } else {
                    launcher.errorCode = errorCode
                    launcher.errorReason = errorReason
                    // INIT_FAIL
                    launcher.setStage(8)
                    launcher.getCallback()?.onInitFailure(errorCode, errorReason)
                    // DESTROY
                    launcher.setStage(0)
                }
            }
        }

        /**
         * Mirrors onInitResultTask for STARTING: success goes to START_SUCCESS, and failure stores
         * the error and passes through START_FAIL to DESTROY.
         */
        private fun onStartResultTask(
            launcher: AbsUnityGameLauncher,
            errorCode: Int?,
            errorReason: String?
        ) {
            // STARTING
            if (launcher.stage.get() == 16) {
                if (errorCode == null) {
                    // START_SUCCESS
                    launcher.setStage(32)
                    launcher.getCallback()?.onStartSuccess()
                } else {
                    launcher.errorCode = errorCode
                    launcher.errorReason = errorReason
                    // START_FAIL
                    launcher.setStage(64)
                    launcher.getCallback()?.onStartFailure(errorCode, errorReason)
                    // DESTROY
                    launcher.setStage(0)
                }
            }
        }

        private fun onExitResultTask(
            launcher: AbsUnityGameLauncher,
            errorCode: Int?,
            errorReason: String?
        ) {
            // EXITING
            if (launcher.stage.get() == 128) {
                // A stored error, from a failed init or start, a game exit request or a view
                // detach, wins over the code passed in. For example, after the game asks to exit
                // with code 3, a later onExitResult(null, null) still ends in EXIT_FAIL with code
                // 3.
                val exitCode = launcher.errorCode ?: errorCode
                val exitReason = launcher.errorReason ?: errorReason ?: "unknown"
                if (exitCode == null) {
                    // EXIT_SUCCESS
                    launcher.setStage(256)
                    launcher.getCallback()?.onExitSuccess()
                } else {
                    // EXIT_FAIL
                    launcher.setStage(512)
                    launcher.getCallback()?.onExitFailure(exitCode, exitReason)
                }
                // DESTROY
                launcher.setStage(0)
            }
        }

        /**
         * Exit requests are routed by stage. From NONE the launcher reports "not initialized"
         * through the normal exit path; the result is posted, sees EXITING and ends in EXIT_FAIL,
         * then DESTROY. From the running stages only onCleanup runs here, and the exit result must
         * come later through onExitResult while the stage is EXITING. Stages with no branch, such
         * as EXITING, are ignored.
         */
        private fun exitTask(launcher: AbsUnityGameLauncher) {
            val stage = launcher.stage.get()
            when (stage) {
                // NONE
                1 -> {
                    launcher.setStage(128)
                    launcher.onExitResult(GameConstants.ERROR_NOT_INITIALIZED, GameConstants.ERROR_NOT_INIT_REASON)
                }

                // INIT, INIT_SUCCESS, STARTING, START_SUCCESS
                2, 4, 16, 32 -> {
                    launcher.setStage(128)
                    launcher.onCleanup()
                }

                // INIT_FAIL, START_FAIL
                8, 64 -> {
                    launcher.setStage(128)
                    launcher.onExitResult(launcher.errorCode, launcher.errorReason)
                }

                // DESTROY
                0 -> {
                    // Once destroyed, a further exit is reported as a failure straight away, with
                    // code 0 when no error was stored.
                    launcher.getCallback()?.onExitFailure(launcher.errorCode ?: 0, launcher.errorReason)
                }
            }
        }

        /**
         * Runs on a worker thread. Missing fields come back as opt* defaults: "" for strings and 0
         * for ints.
         */
        private fun dispatchMessage(
            method: String?,
            dataJson: JSONObject,
            launcher: AbsUnityGameLauncher,
            tag: Int
        ) {
            when (method) {

                METHOD_BUSINESS -> {
                    val type = dataJson.optString(BUSINESS_TYPE)
                    val body = dataJson.optJSONObject(BUSINESS_BODY)
                    // The last argument (true) separates this asynchronous delivery from
                    // onReceiveMessageSync.
                    launcher.getCallback()?.onReceiveMessage(type, body.toUnityMap(), tag, true)
                }

                METHOD_REPORT_EXCEPTION -> {
                    val exType = dataJson.optInt("type")
                    val location = dataJson.optString("location")
                    val message = dataJson.optString("message")
                    val content = dataJson.optString("content")
                    val extra = dataJson.optString("extra")
                    launcher.getCallback()?.onReportException(
                        exType,
                        location,
                        message,
                        content,
                        extra
                    )
                }

                METHOD_SEND_RPC -> {
                    val context: String = dataJson.optString("context")
                    // Header and body arrive as JSON strings and become bytes through Kotlin's
                    // default UTF-8 encoding, not through any binary decoding.
                    val header: ByteArray = dataJson.optString("header").toByteArray()
                    val body: ByteArray = dataJson.optString("body").toByteArray()

                    launcher.getCallback()?.sendRpc(context, header, body)
                }

                METHOD_OPEN_WEBSOCKET -> {
                    val url = dataJson.optString("url")
                    val protocol = dataJson.optString("protocol")
                    // The tag taken from params is the key that later close and send calls use to
                    // name this same connection.
                    launcher.getCallback()?.openWebSocket(url, protocol, tag)
                }

                METHOD_CLOSE_WEBSOCKET -> {
                    launcher.getCallback()?.closeWebSocket(tag)
                }

                METHOD_SEND_WS_BINARY -> {
                    val binary: ByteArray = dataJson.optString("binary").toByteArray()
                    launcher.getCallback()?.sendWebSocketBinary(binary, tag)
                }

                METHOD_SEND_WS_TEXT -> {
                    val text: String = dataJson.optString("text")
                    launcher.getCallback()?.sendWebSocketText(text, tag)
                }

                METHOD_SEND_HTTP -> {
                    val url: String = dataJson.optString("url")
                    val httpMethod = dataJson.optString("http_method")
                    val header: String = dataJson.optString("header")
                    val body:ByteArray = dataJson.optString("body").toByteArray()
                    val readTimeout: Int = dataJson.optInt("read_timeout")
                    val writeTimeout: Int = dataJson.optInt("write_timeout")
                    val connectTimeout: Int = dataJson.optInt("connect_timeout")

                    // The textual method, "" when absent, is turned into a numeric code by
                    // GameConstants before it is handed to the callback.
                    launcher.getCallback()?.sendHttp(GameConstants.toHttpMethodCode(httpMethod), url, body, header, readTimeout, writeTimeout, connectTimeout, tag)
                }

                METHOD_CANCEL_HTTP -> {

                    launcher.getCallback()?.cancelHttp(tag)
                }

                METHOD_DOWNLOAD_FILE -> {
                    val url: String = dataJson.optString("url")

                    launcher.getCallback()?.downloadFile(url, tag)
                }

                METHOD_GET_FPS -> {
                    launcher.reportFps(dataJson)
                }
            }
        }
    }

    /**
     * Taken from the manager's shared counter when the launcher is constructed; it appears in log
     * tags and in every outgoing JSON as launcher_id.
     */
    override val instanceId: Int = UnityLauncherManager.instanceIdCreator.getAndIncrement()

    /**
     * Set only by a failed init or start, a game exit request or a view detach. It outlives those
     * stages so the exit result can report it.
     */
    var errorCode: Int? = null
        private set

    var errorReason: String? = null
        private set


    override var gameName: String? = null
    internal var perfStatistic: FpsStatistics? = null

    /**
     * Created on first use. A copy-on-write list lets setStage iterate while listeners add or
     * remove themselves.
     */
    private val observers = lazy { CopyOnWriteArrayList<StageChangeListener>() }
    private var callback: IGameLauncher.ILauncherCallback? = null

    /**
     * 阶段值为位标志，可用掩码同时匹配多个阶段
     */
    object StageNames {
        /**
         * Accepts only single stages. A combined mask such as 182, or null, maps to "unknown".
         */
        fun toStageName(stage: Int?): String = when (stage) {
            1 -> "NONE"
            2 -> "INIT"
            4 -> "INIT_SUCCESS"
            8 -> "INIT_FAIL"
            16 -> "STARTING"
            32 -> "START_SUCCESS"
            64 -> "START_FAIL"
            128 -> "EXITING"
            256 -> "EXIT_SUCCESS"
            512 -> "EXIT_FAIL"
            0 -> "DESTROY"
            else -> "unknown"
        }
    }

    /**
     * Starts at NONE (1). DESTROY is 0, so no mask check ever matches a destroyed launcher.
     */
    val stage = AtomicInteger(1)

    protected val mScriptObject = JSONObject()
    val pendingJson = JSONObject()
    protected val extraJson = JSONObject()

    /**
     * Registers the launcher with the manager as soon as it is constructed.
     */
    init {
        log(Log.INFO, "launcher init version[1.8.2]")
        UnityLauncherManager.addLauncher(this)
    }

    /**
     * Forwards the statistics' reports to the host callback and registers them as a stage
     * observer, so they receive the current stage at once unless it is still NONE.
     */
    protected open fun createPerfStatistic(report: Boolean = true) {
        LauncherLog.logDebug(TAG, "createPerfStatistic")
        val statistic = FpsStatistics(instanceId, report)
        statistic.resultCallback = { eventKey, reportJson ->
            getCallback()?.onReportStatistic(eventKey, reportJson)
        }
        addGameStageObserver(statistic)
        perfStatistic = statistic
    }

    /**
     * 游戏视图被移除或退出时调用，由子Launcher实现清理逻辑。
     */
    protected open fun onCleanup() {

    }

    /**
     * 监听游戏视图的 detach 事件，见 [registerGameViewState]
     */
    private val viewStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {

        }

        // Removes itself, so one registration reacts to only one detach.
        override fun onViewDetachedFromWindow(v: View) {
            log(Log.INFO, "onViewDetachedFromWindow")
            v.removeOnAttachStateChangeListener(this)
            handleViewDetached()
        }
    }

    /**
     * 在主线程中根据当前阶段处理游戏视图被移除
     */
    protected open fun handleViewDetached() {
        // Always posted, not run inline, so it runs after any main-thread work already queued.
        // INIT and STARTING fail through the normal result tasks, which end in DESTROY. The
        // success stages store the detach error before entering EXITING, so the exit fails with
        // that code. In EXITING the detach code is used only if no error was stored earlier.
        MainDispatcher.getMainHandler().post(Runnable {
            when (stage.get()) {
                // INIT
                2 -> {
                    onCleanup()
                    onInitResult(GameConstants.ERROR_VIEW_DETACH, GameConstants.ERROR_VIEW_DETACH_REASON)
                }

                // INIT_SUCCESS
                4 -> {
                    setStage(128)
                    errorCode = GameConstants.ERROR_VIEW_DETACH
                    errorReason = GameConstants.ERROR_VIEW_DETACH_REASON
                    onCleanup()
                    onExitResult(GameConstants.ERROR_VIEW_DETACH, GameConstants.ERROR_VIEW_DETACH_REASON)
                }

                // STARTING
                16 -> {
                    onCleanup()
                    onStartResult(GameConstants.ERROR_VIEW_DETACH, GameConstants.ERROR_VIEW_DETACH_REASON)
                }

                // START_SUCCESS
                32 -> {
                    setStage(128)
                    errorCode = GameConstants.ERROR_VIEW_DETACH
                    errorReason = GameConstants.ERROR_VIEW_DETACH_REASON
                    onCleanup()
                    onExitResult(GameConstants.ERROR_VIEW_DETACH, GameConstants.ERROR_VIEW_DETACH_REASON)
                }

                // EXITING
                128 -> {
                    onExitResult(GameConstants.ERROR_VIEW_DETACH, GameConstants.ERROR_VIEW_DETACH_REASON)
                }
            }
        })
    }


    /**
     * Removing before adding keeps repeated calls on the same view from stacking listeners. A null
     * view is ignored.
     */
    fun registerGameViewState(view: View?) {
        log(Log.INFO, "registerGameViewState")
        view?.let {
            it.removeOnAttachStateChangeListener(viewStateListener)
            it.addOnAttachStateChangeListener(viewStateListener)
        }
    }


    /**
     * 仅在 INIT、INIT_SUCCESS、STARTING、START_SUCCESS、EXITING 阶段于工作线程执行
     */
    fun runWhenAvailable(block: () -> Unit) {
        // 182 masks INIT, INIT_SUCCESS, STARTING, START_SUCCESS and EXITING, with no stage change.
        runIfStage(
            182,
            null,
            true,
            block
        )
    }

    /**
     * The stage check happens when the posted runnable runs on the main thread, not at call time.
     */
    fun runIfStage(stage: Int, target: Int?, runOnWorker: Boolean, block: () -> Unit) {
        post(Runnable {
            runIfStage(
                this@AbsUnityGameLauncher,
                stage,
                target,
                runOnWorker,
                block
            )
        })
    }

    internal fun onInitResult(errorCode: Int?, reason: String?) {
        post(Runnable {
            onInitResultTask(
                this@AbsUnityGameLauncher,
                errorCode,
                reason
            )
        })
    }

    internal fun onStartResult(errorCode: Int?, reason: String?) {
        post(Runnable {
            onStartResultTask(
                this@AbsUnityGameLauncher,
                errorCode,
                reason
            )
        })
    }

    internal fun onGameReady() {
        post(Runnable {
            onGameReadyTask(this)
        })
    }

    /**
     * 游戏现在想退出
     */

    internal fun onCallExit(errorCode: Int?, errorReason: String?) {
        // INIT、INIT_SUCCESS、STARTING、START_SUCCESS
        runIfStage(
            54,
            null,
            false
        ) {
            log(Log.DEBUG, "game call exit: $errorCode, $errorReason")
            this.errorCode = errorCode
            this.errorReason = errorReason

            exit()
        }
    }

    /**
     * 游戏退出结果回调
     */

    internal fun onExitResult(errorCode: Int?, reason: String?) {
        post(Runnable {
            onExitResultTask(this, errorCode, reason)
        })
    }

    /**
     * 游戏添加了资源包的结果。
     */

    internal fun onAddResourceResult(path: String, errorCode: Int?, reason: String?) {
        // Runs inline on the main thread and only while the launcher is available (mask 182).
        runIfStage(
            182,
            null,
            false
        ) {
            if (errorCode == null)
                getCallback()?.onAddResourceSuccess(path)
            else
                getCallback()?.onAddResourceFailure(path, errorCode, reason)
        }
    }


    /**
     * 处理游戏发给Java端的消息：callBusinessSync 同步返回结果，
     * 其余消息转到工作线程分发
     */

    internal fun onMessageResult(messageJsonString: String): String? {
        // Messages are refused with "" outside the available stages, including NONE and DESTROY.
        if ((stage.get() and 182) == 0) return ""

        val messageObject = messageJsonString.toUnityJson()

        // When "params" is missing, an empty object stands in, so tag becomes 0 and every field
        // takes its opt* default.
        val dataJson = messageObject.optJSONObject("params") ?: JSONObject()
        val method = messageObject.optString("method")
        val tag = dataJson.optInt("tag")


        when (method) {

            METHOD_BUSINESS_SYNC -> {
                val type = dataJson.optString(BUSINESS_TYPE)
                val body = dataJson.optJSONObject(BUSINESS_BODY)
                // Answered on the calling thread. It returns null when no callback is set, unlike
                // the "" returned on the other paths.
                return getCallback()?.onReceiveMessageSync(type, body.toUnityMap(), tag)
            }

            else -> {
                // Every other method is queued to a worker, and the game gets "" straight away;
                // unknown methods fall through dispatchMessage and do nothing.
                MainDispatcher.postToWorker(Runnable {
                    dispatchMessage(method, dataJson, this, tag)
                })
            }
        }

        return ""
    }

    internal fun onStatisticResult(event: String?, extra: String?) {
        // Null event or extra values are passed on as "".
        getCallback()?.onReportStatistic(event ?: "", extra ?: "")
    }

    internal fun log(level: Int, content: String?) {
        UnityLauncherManager.getLogger()?.onMessage(level, getLogTag(), content ?: "")
    }

    protected open fun getLogTag(): String {
        // For example, instance 3 with no gameName gives "UnityLauncher3_".
        return "${TAG}${instanceId}_${gameName ?: ""}"
    }

    /**
     * Synchronized so that worker threads running dispatchMessage see the latest callback. Every
     * use re-reads it, and a null callback just skips the call.
     */
    @Synchronized
    fun getCallback(): IGameLauncher.ILauncherCallback? {
        return callback
    }

    @Synchronized
    override fun setCallback(callback: IGameLauncher.ILauncherCallback?) {
        this.callback = callback
    }

    /**
     * Posted, so the stage is read on the main thread when exitTask runs.
     */
    override fun exit() {
        post(Runnable {
            exitTask(this)
        })
    }

    internal fun post(run: Runnable) {
        MainDispatcher.runOnMainThread(run)
    }

    // 在主线程中执行
    internal fun post(run: Runnable, delay: Long) {
        // A zero or negative delay takes the immediate path; otherwise the runnable goes to the
        // main handler's queue.
        if (delay <= 0) {
            MainDispatcher.runOnMainThread(run)
        } else {
            MainDispatcher.getMainHandler().postDelayed(run, delay)
        }
    }

    /**
     * 组装发给游戏的调用 JSON，生成字符串后清空复用的对象
     */
    protected fun getJSON(method: String, params: JSONObject? = null): String {
        // mScriptObject is one shared object. It is filled, turned into a string, then emptied so
        // the next call starts clean and a "params" from an earlier call cannot leak in.
        mScriptObject.put("launcher_id", instanceId)
        mScriptObject.put("method", method)
        if (params != null) mScriptObject.put("params", params)
        val resultStr = mScriptObject.toString()
        // The caller's params, and its "body" when that is a JSON object, are emptied after
        // serialization, so callers cannot read them again after this call.
        if (params != null && params.has("body")) recycleJson(params.optJSONObject("body"))
        recycleJson(params)
        recycleJson(mScriptObject)
        return resultStr
    }

    protected open fun reportFps(value: JSONObject) {
        try {
            // Both fields are required: getInt throws when one is missing or not numeric, and the
            // catch drops that sample.
            perfStatistic?.recordFps(value.getInt("fps"), value.getInt("frameCount"))
        } catch (_: Throwable) {
        }
    }

    override fun onPause() {
        perfStatistic?.let {
            // A second pause before a resume overwrites the start time, so only the later pause
            // interval is counted.
            it.stopped = true
            it.frameStats.pauseStartMillis = System.currentTimeMillis()
        }
    }

    override fun onResume() {
        perfStatistic?.let {
            it.stopped = false
            // Each recorded pause adds to the paused time. It is reset to 0 so a second resume
            // changes nothing.
            if (it.frameStats.pauseStartMillis > 0) {
                it.frameStats.pausedMillis += System.currentTimeMillis() - it.frameStats.pauseStartMillis
                it.frameStats.pauseStartMillis = 0L
            }
        }
    }

    fun getObservers(): CopyOnWriteArrayList<StageChangeListener> {
        return observers.value
    }

    /**
     * 添加状态观察者
     *
     * @param listener Listener
     */
    fun addGameStageObserver(listener: StageChangeListener) {
        getObservers().add(listener)
        // New observers receive the current stage at once, except in NONE, so late registrants
        // catch up.
        if (stage.get() != 1) listener.onStageChange(stage.get())
    }

    /**
     * 移除状态观察者
     *
     * @param observer Listener
     */
    fun removeGameStageObserver(observer: StageChangeListener) {
        getObservers().remove(observer)
    }

    protected fun setStage(stage: Int) {
        // Setting the same stage again is a no-op and notifies no one.
        if (this.stage.get() == stage) {
            return
        }
        this.stage.set(stage)
        LauncherLog.logInfo(getLogTag(), "onGameStageChange:${StageNames.toStageName(stage)} and gid=$gameName")
        getObservers().forEach {
            it.onStageChange(stage)
        }
        // DESTROY
        if (stage == 0) {
            // DESTROY clears the list after notifying it, so observers hear DESTROY once and then
            // drop out.
            getObservers().clear()
        }
    }

    /**
     * Empties the object in place through its key iterator. Any exception is only logged, which
     * can leave some keys in place.
     */
    protected fun recycleJson(json: JSONObject?) {
        if (json == null) return
        try {
            val iterator = json.keys()
            while (iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            }
        } catch (e: Exception) {
            LauncherLog.logErrorWithCause(TAG, "recycle json error", e)
        }
    }
}
