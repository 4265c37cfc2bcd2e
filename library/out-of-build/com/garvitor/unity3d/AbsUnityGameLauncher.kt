/*
 * Tracks the lifecycle of one embedded game instance as a single bit-flag stage and relays traffic
 * between the game engine and a host callback. Results from the engine, such as init, start, exit,
 * resource and message results, are posted to the main thread. There they are checked against the
 * current stage and turned into stage changes and callback calls. exit(), onCallExit and view
 * detachment move the stage toward EXITING and then DESTROY, while setStage notifies registered
 * observers, such as a PerfStatistic, of every change. The stage, the callback and the stored
 * errorCode/reason are shared by all these paths, and a stored failure overrides the code passed
 * to the final exit report.
 */
package com.garvitor.unity3d

import android.util.Log
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import sdk.core.perf.PerfStatistic
import sdk.core.util.GameLauncher
import sdk.core.util.Logger
import sdk.core.util.MainThreadExecutor

/**
 * Subclasses supply destroyGame and may override releaseResources, reportFps and buildLogTag;
 * every stage transition and callback dispatch lives here.
 */
abstract class AbsUnityGameLauncher : IGameLauncher {
    protected object StageNames {
        /**
         * Null or any value outside the listed stages yields "unknown", which is what runInStage's
         * warning prints when no target stage was given.
         */
        fun stageName(i: Int?): String = when (i) {
            STAGE_NONE -> "NONE"
            STAGE_INIT -> "INIT"
            STAGE_INIT_SUCCESS -> "INIT_SUCCESS"
            STAGE_INIT_FAIL -> "INIT_FAIL"
            STAGE_STARTING -> "STARTING"
            STAGE_START_SUCCESS -> "START_SUCCESS"
            STAGE_START_FAIL -> "START_FAIL"
            STAGE_EXITING -> "EXITING"
            STAGE_EXIT_SUCCESS -> "EXIT_SUCCESS"
            STAGE_EXIT_FAIL -> "EXIT_FAIL"
            STAGE_DESTROY -> "DESTROY"
            else -> "unknown"
        }
    }

    /**
     * Taken once from the manager's shared counter during construction and fixed for the
     * launcher's life; it appears in log tags, outgoing JSON and the PerfStatistic.
     */
    private val instanceId: Int = UnityLauncherManager.instanceIdCreator.getAndIncrement()

    internal var gameName: String? = null
    private var callback: IGameLauncher.ILauncherCallback? = null

    /**
     * Holds exactly one STAGE_* flag at a time, starting at NONE; most paths end at DESTROY.
     */
    private val stage: AtomicInteger = AtomicInteger(STAGE_NONE)
    /**
     * Set by init/start failures, onCallExit and view detach; onExitResult prefers these over its
     * own arguments, and exit() reports them from failed or destroyed stages.
     */
    private var errorCode: Int? = null
    private var reason: String? = null

    private var perfStatistic: PerfStatistic? = null
    /**
     * Copy-on-write, so setStage iterates a snapshot and an observer may add or remove observers
     * while being notified.
     */
    private val observers: CopyOnWriteArrayList<GameLauncher> by lazy { CopyOnWriteArrayList<GameLauncher>() }

    private val scriptObject = JSONObject()
    private val tempJson = JSONObject()
    private val cacheJson = JSONObject()
    /**
     * One listener bound to this launcher, so the same instance can be attached to and removed
     * from the game view.
     */
    private val detachListener = ViewDetachListener(this)

    init {
        log(Log.INFO, "launcher init version[1.6.0-aar-SNAPSHOT]")
        // Registration runs in the superclass initialiser, before any subclass property has been
        // initialised.
        UnityLauncherManager.addLauncher(this)
    }

    override fun getGameName(): String? {
        return gameName
    }

    override fun getInstanceId(): Int {
        return instanceId
    }

    /**
     * The observer is added first and then handed the current stage unless it is still NONE, so
     * late registration does not miss the state. A launcher already at DESTROY replays 0.
     */
    fun addGameStageObserver(listener: GameLauncher) {
        observers.add(listener)
        if (stage.get() != STAGE_NONE) {
            listener.onStageChange(stage.get())
        }
    }

    fun removeGameStageObserver(observer: GameLauncher) {
        observers.remove(observer)
    }

    fun createPerfStatistic(isTestMode: Boolean = true) {
        Logger.debug("UnityLauncher", "createPerfStatistic")
        val statistic = PerfStatistic(getInstanceId(), isTestMode)
        // The callback is looked up at report time, so one set after this call still receives
        // reports.
        statistic.reportCallback = { eventKey, reportJson ->
            getCallback()?.onReportStatistic(eventKey, reportJson)
        }
        // Registering as an observer delivers the current stage at once if the launcher has left
        // NONE.
        addGameStageObserver(statistic)
        perfStatistic = statistic
    }

    open fun releaseResources() {}

    abstract fun destroyGame()

    /**
     * Posted runnables call this when they run rather than capturing the callback, so the callback
     * in place at that moment is used and a null one silently drops the event.
     */
    @Synchronized
    fun getCallback(): IGameLauncher.ILauncherCallback? {
        return callback
    }

    @Synchronized
    override fun setCallback(callback: IGameLauncher.ILauncherCallback?) {
        this.callback = callback
    }

    override fun exit() {
        // Only a launcher still in NONE takes this branch. onExitResult then sees EXITING with no
        // stored code, sets EXIT_FAIL, calls onExitFailure(3, "game not init") and ends at
        // DESTROY.
        if (stage.compareAndSet(STAGE_NONE, STAGE_EXITING)) {
            onExitResult(3, "game not init")
            return
        }
        post(
            Runnable {
                // The stage is read when the runnable runs on the main thread, not when exit() was
                // called.
                when (stage.get()) {
                    STAGE_INIT,
                    STAGE_INIT_SUCCESS,
                    STAGE_START_SUCCESS,
                    STAGE_STARTING -> {
                        // This branch reports nothing itself; the exit outcome comes from a later
                        // onExitResult call.
                        setStage(STAGE_EXITING)
                        releaseResources()
                        destroyGame()
                    }
                    STAGE_INIT_FAIL,
                    STAGE_START_FAIL -> {
                        setStage(STAGE_EXITING)
                        onExitResult(errorCode, reason)
                    }
                    // An already destroyed launcher reports the stored code, or 0, directly.
                    // EXITING, EXIT_SUCCESS, EXIT_FAIL and NONE match no branch, so a repeated
                    // exit during teardown does nothing.
                    STAGE_DESTROY -> {
                        getCallback()?.onExitFailure(errorCode ?: 0, reason)
                    }
                }
            }
        )
    }

    internal fun post(runnable: Runnable) {
        MainThreadExecutor.execute(runnable)
    }

    internal fun post(runnable: Runnable, delay: Long) {
        // A non-positive delay goes through execute; only a positive one waits on the executor's
        // handler.
        if (delay <= 0) {
            MainThreadExecutor.execute(runnable)
        } else {
            MainThreadExecutor.handler.postDelayed(runnable, delay)
        }
    }

    /**
     * Example: getJSON("startGame") returns {"launcher_id":N,"method":"startGame"}, and passing
     * args adds them under "params".
     */
    fun getJSON(method: String, args: JSONObject? = null): String {
        scriptObject.put("launcher_id", getInstanceId())
        scriptObject.put("method", method)
        if (args != null) {
            scriptObject.put("params", args)
        }
        // The text is captured before the objects are cleared, so the returned string keeps every
        // value.
        val json = scriptObject.toString()
        if (args != null) {
            val body = args.optJSONObject("body")
            if (body != null) {
                recycleJson(body)
            }
        }
        // The caller's args, and its "body", are emptied. scriptObject is reused, so clearing it
        // stops a later call without args from carrying the previous "params".
        recycleJson(args)
        recycleJson(scriptObject)
        return json
    }

    internal fun log(level: Int, content: String?) {
        // Does nothing when the manager has no logger; null content is sent as "".
        UnityLauncherManager.logger?.onMessage(
            level,
            buildLogTag(),
            content ?: ""
        )
    }

    open fun buildLogTag(): String {
        // Instance 3 with game "abc" gives "UnityLauncher3_abc"; without a name it gives
        // "UnityLauncher3_".
        return "UnityLauncher" + getInstanceId() + '_' + (gameName ?: "")
    }

    override fun onPause() {
        perfStatistic?.paused = true
    }

    override fun onResume() {
        perfStatistic?.paused = false
    }

    internal fun onMessageResult(messageJsonString: String): String? {
        // The mask is 2+4+16+32+128 = 182. At EXIT_SUCCESS, 256 & 182 = 0, so the message is
        // dropped and "" returned; DESTROY (0) never passes.
        if ((stage.get() and (STAGE_INIT or STAGE_INIT_SUCCESS or STAGE_STARTING or STAGE_START_SUCCESS or STAGE_EXITING)) != 0) {
            val json = toUnityJson(messageJsonString)
            val params = json.optJSONObject("params") ?: JSONObject()
            val methodName = json.optString("method")
            // A missing tag reads as 0.
            val tag = params.optInt("tag")
            // Sync calls are answered on the calling thread with the callback's value, or null
            // when no callback is set.
            if (methodName == "callBusinessSync") {
                val type = params.optString("type")
                val body = params.optJSONObject("body")
                return getCallback()?.onReceiveMessageSync(type, toUnityMap(body), tag)
            }
            val finalParams = params
            // Every other method is handed to the main thread and this returns "" at once; unknown
            // method names match no branch and are ignored.
            MainThreadExecutor.executeSafely(
                Runnable {
                when (methodName) {
                    "reportException" -> {
                        getCallback()?.onReportException(
                            finalParams.optInt("type"),
                            finalParams.optString("location"),
                            finalParams.optString("message"),
                            finalParams.optString("content"),
                            finalParams.optString("extra")
                        )
                    }
                    "callBusiness" -> {
                        getCallback()?.onReceiveMessage(
                            finalParams.optString("type"),
                            toUnityMap(finalParams.optJSONObject("body")),
                            tag,
                            true
                        )
                    }
                    "getGameFpsInfo" -> {
                        reportFps(finalParams)
                    }
                    "sendWebSocketText" -> {
                        getCallback()?.sendWebSocketText(finalParams.optString("text"), tag)
                    }
                    "sendWebSocketBinary" -> {
                        // The "binary" field is read as text and sent as its UTF-8 bytes.
                        val bytes = finalParams.optString("binary")
                            .toByteArray(Charsets.UTF_8)
                        getCallback()?.sendWebSocketBinary(bytes, tag)
                    }
                    "openWebSocket" -> {
                        getCallback()?.openWebSocket(
                            finalParams.optString("url"),
                            finalParams.optString("protocol"),
                            tag
                        )
                    }
                    "closeWebSocket" -> {
                        getCallback()?.closeWebSocket(tag)
                    }
                    "sendHttp" -> {
                        // Missing timeouts read as 0, and missing strings as "", before reaching
                        // the callback.
                        getCallback()?.sendHttp(
                            GameConstants.toHttpMethodCode(finalParams.optString("http_method")),
                            finalParams.optString("url"),
                            finalParams.optString("body").toByteArray(Charsets.UTF_8),
                            finalParams.optString("header"),
                            finalParams.optInt("read_timeout"),
                            finalParams.optInt("write_timeout"),
                            finalParams.optInt("connect_timeout"),
                            tag
                        )
                    }
                    "cancelHttp" -> {
                        getCallback()?.cancelHttp(tag)
                    }
                    "downloadFile" -> {
                        getCallback()?.downloadFile(finalParams.optString("url"), tag)
                    }
                    "sendRpc" -> {
                        getCallback()?.sendRpc(
                            finalParams.optString("context"),
                            finalParams.optString("header").toByteArray(Charsets.UTF_8),
                            finalParams.optString("body").toByteArray(Charsets.UTF_8)
                        )
                    }
                }
            })
        }
        return ""
    }

    open fun reportFps(value: JSONObject) {
        perfStatistic?.let {
            // getInt throws when a field is missing or not a number; runCatching discards that so
            // the sample is skipped. Nothing is recorded without a PerfStatistic.
            runCatching {
                it.record(
                    value.getInt("fps"),
                    value.getInt("frameCount")
                )
            }
        }
    }

    internal fun onGameReady() {
        post(
            Runnable {
                // Not gated by stage, so onReady is delivered whatever the stage is when it runs.
                getCallback()?.onReady()
            }
        )
    }

    internal fun onCallExit(errorCode: Int?, reason: String?) {
        // EXITING is excluded, so a game asking to exit again during teardown is only logged.
        // Example: onCallExit(5, "x") followed by onExitResult(null, null) ends in EXIT_FAIL with
        // 5 and "x".
        runInStage(
            STAGE_INIT or STAGE_INIT_SUCCESS or STAGE_STARTING or STAGE_START_SUCCESS,
            null,
            false
        ) {
            log(Log.DEBUG, "game call exit: $errorCode, $reason")
            this.errorCode = errorCode
            this.reason = reason
            // exit() posts again, so teardown runs on a later main-thread pass.
            exit()
        }
    }

    internal fun onStatisticResult(event: String?, extra: String?) {
        // Null event or extra become empty strings.
        getCallback()?.onReportStatistic(event ?: "", extra ?: "")
    }

    internal fun onExitResult(errorCode: Int?, reason: String?) {
        post(
            Runnable {
                // Results arriving outside EXITING, including duplicates after DESTROY, are
                // dropped.
                if (stage.get() != STAGE_EXITING) {
                    return@Runnable
                }
                // a previously stored failure takes precedence over the given result
                val code = if (this.errorCode != null) this.errorCode else errorCode
                val error = if (this.reason != null) this.reason else reason
                // A null code means success. Either way observers see EXIT_SUCCESS or EXIT_FAIL
                // and then DESTROY in the same pass.
                if (code == null) {
                    setStage(STAGE_EXIT_SUCCESS)
                    getCallback()?.onExitSuccess()
                } else {
                    setStage(STAGE_EXIT_FAIL)
                    getCallback()?.onExitFailure(code, error ?: "unknown")
                }
                setStage(STAGE_DESTROY)
            }
        )
    }

    /**
     * EXITING is included, and the block runs as a separate main-thread task after the check, so
     * the stage may have moved on by then.
     */
    fun runWhenAvailable(block: () -> Unit) {
        runInStage(
            STAGE_INIT or STAGE_INIT_SUCCESS or STAGE_STARTING or STAGE_START_SUCCESS or STAGE_EXITING,
            null,
            true,
            block
        )
    }

    /**
     * Runs [callback] only if the current stage matches one of the bits in [targetStage],
     * optionally switching to [newStage] first.
     */
    fun runInStage(
        targetStage: Int,
        newStage: Int?,
        runAsync: Boolean,
        callback: () -> Unit
    ) {
        post(
            Runnable {
                if ((stage.get() and targetStage) != 0) {
                    newStage?.let { stageCode ->
                        val lastStage = stage.get()
                        // The stage changes before the callback runs, so the callback already sees
                        // the new stage.
                        setStage(stageCode)
                        log(
                            Log.INFO,
                            "launcher set new stage: " +
                                StageNames.stageName(stageCode) +
                                ", last: " +
                                StageNames.stageName(lastStage)
                        )
                    }
                    // Both paths go through runSafely, so an Exception from the callback is logged
                    // instead of thrown.
                    if (runAsync) {
                        MainThreadExecutor.executeSafely(
                            Runnable {
                                runSafely(callback)
                            }
                        )
                    } else {
                        runSafely(callback)
                    }
                } else {
                    log(
                        Log.WARN,
                        "launcher is not available, match: $targetStage, current: " +
                            StageNames.stageName(stage.get()) +
                            ", target: " +
                            StageNames.stageName(newStage)
                    )
                }
            }
        )
    }

    internal fun onAddResourceResult(path: String, errorCode: Int?, reason: String?) {
        // EXITING is included so resource results that arrive during teardown still reach the
        // callback.
        runInStage(
            STAGE_INIT or STAGE_INIT_SUCCESS or STAGE_STARTING or STAGE_START_SUCCESS or STAGE_EXITING,
            null,
            false
        ) {
            if (errorCode == null) {
                getCallback()?.onAddResourceSuccess(path)
            } else {
                getCallback()?.onAddResourceFailure(path, errorCode, reason)
            }
        }
    }

    internal fun onInitResult(errorCode: Int?, reason: String?) {
        post(
            Runnable {
                // Only INIT accepts a result, so duplicates and results after a detach-triggered
                // failure are ignored.
                if (stage.get() != STAGE_INIT) {
                    return@Runnable
                }
                if (errorCode == null) {
                    setStage(STAGE_INIT_SUCCESS)
                    getCallback()?.onInitSuccess()
                    return@Runnable
                }
                this.errorCode = errorCode
                this.reason = reason
                // Observers see INIT_FAIL and then DESTROY in one pass, so a later exit() hits the
                // DESTROY branch and reports the stored code.
                setStage(STAGE_INIT_FAIL)
                getCallback()?.onInitFailure(errorCode, reason)
                setStage(STAGE_DESTROY)
            }
        )
    }

    internal fun onStartResult(errorCode: Int?, reason: String?) {
        post(
            Runnable {
                // Mirrors onInitResult for STARTING: one accepted result, and failure ends at
                // DESTROY with the code stored.
                if (stage.get() != STAGE_STARTING) {
                    return@Runnable
                }
                if (errorCode == null) {
                    setStage(STAGE_START_SUCCESS)
                    getCallback()?.onStartSuccess()
                    return@Runnable
                }
                this.errorCode = errorCode
                this.reason = reason
                setStage(STAGE_START_FAIL)
                getCallback()?.onStartFailure(errorCode, reason)
                setStage(STAGE_DESTROY)
            }
        )
    }

    private fun runSafely(callback: () -> Unit) {
        // Only Exception is caught; an Error still propagates to the caller.
        try {
            callback()
        } catch (e: Exception) {
            Logger.error(
                "UnityLauncher",
                "run block throw exception",
                e,
                *emptyArray<Any>()
            )
        }
    }

    fun setStage(newStage: Int) {
        // Setting the current stage again is skipped, so observers are never notified twice in a
        // row for one stage.
        if (stage.get() == newStage) {
            return
        }
        stage.set(newStage)
        Logger.info(
            "UnityLauncher",
            "onGameStageChange:$newStage and gid=$gameName"
        )
        for (observer in observers) {
            observer.onStageChange(newStage)
        }
        // Observers are notified of DESTROY before the list is emptied.
        if (newStage == STAGE_DESTROY) {
            observers.clear()
        }
    }

    /** Removes all keys so the object can be reused. */
    fun recycleJson(json: JSONObject?) {
        // Removal goes through the keys iterator; any exception is logged, and the object may then
        // be only partly cleared.
        try {
            json?.let {
                val keys = it.keys()
                while (keys.hasNext()) {
                    keys.next()
                    keys.remove()
                }
            }
        } catch (e: Exception) {
            Logger.error(
                "UnityLauncher",
                "recycle json error",
                e,
                *emptyArray<Any>()
            )
        }
    }

    /** Handles the game view being detached after a short delay, depending on the current stage. */
    fun checkDetachDelayed() {
        post(
            Runnable {
                // The stage is checked 100 ms after the detach. During INIT or STARTING the result
                // handler turns code 1 into a failure that ends at DESTROY.
                when (stage.get()) {
                    STAGE_INIT -> {
                        releaseResources()
                        onInitResult(1, "game view detach")
                    }
                    STAGE_STARTING -> {
                        releaseResources()
                        onStartResult(1, "game view detach")
                    }
                    STAGE_INIT_SUCCESS, STAGE_START_SUCCESS -> {
                        // Storing code 1 first makes the following onExitResult report failure
                        // even though no exit was requested.
                        setStage(STAGE_EXITING)
                        this.errorCode = 1
                        this.reason = "game view detach"
                        releaseResources()
                        onExitResult(1, "game view detach")
                    }
                    STAGE_EXITING -> {
                        // A stored code from an earlier failure still takes precedence over 1
                        // here; other stages ignore the detach.
                        onExitResult(1, "game view detach")
                    }
                }
            },
            100L
        )
    }

    internal class ViewDetachListener(private val context: AbsUnityGameLauncher) :
        View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View?) {
        }

        override fun onViewDetachedFromWindow(v: View?) {
            context.log(Log.INFO, "onViewDetachedFromWindow")
            // The listener removes itself, so each registration triggers at most one detach check.
            v?.removeOnAttachStateChangeListener(this)
            context.checkDetachDelayed()
        }
    }

    companion object {
        /**
         * These values are the same strings that onMessageResult and getJSON callers use as method
         * names.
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
        const val BUSINESS_TYPE = "type"
        const val BUSINESS_BODY = "body"

        // stages are bit flags so several of them can be matched at once
        private const val STAGE_DESTROY = 0
        /**
         * DESTROY is 0, so it matches no mask, and nothing gated by runInStage or onMessageResult
         * runs after it.
         */
        private const val STAGE_NONE = 1
        private const val STAGE_INIT = 2
        private const val STAGE_INIT_SUCCESS = 4
        private const val STAGE_INIT_FAIL = 8
        private const val STAGE_STARTING = 16
        private const val STAGE_START_SUCCESS = 32
        private const val STAGE_START_FAIL = 64
        private const val STAGE_EXITING = 128
        private const val STAGE_EXIT_SUCCESS = 256
        private const val STAGE_EXIT_FAIL = 512
    }
}
