/*
 * Drives a Unity game launcher and relays its lifecycle, messaging, network and crash events to an
 * outside GameCallback. init and start turn their parameter maps into JSON and pass it to
 * UnityPlayBridge.callScript, each inside a runIfStage guard. At construction the launcher
 * installs its own ILauncherCallback on the parent class, and every event on it goes through
 * getGameCallback. That method drops the event when no callback is set or the callback's binder is
 * dead. setCallback is overridden to do nothing, so outside callers cannot replace that relay.
 */
package com.garvitor.unity3d.mul

import android.app.Activity
import android.os.Process
import android.util.Log
import app.unity.launcher.GameCallback
import app.gameprocess.pool.SafeCallbackWrapper
import com.garvitor.unity3d.GameConstants
import com.garvitor.unity3d.IGameLauncher.ILauncherCallback
import com.garvitor.unity3d.UnityPlayBridge
import com.garvitor.unity3d.toUnityJson
import com.garvitor.unity3d.launcher.AbsUnityGameLauncher
import com.garvitor.unity3d.launcher.UnityGameLauncher
import org.json.JSONObject

/**
 * launcherId is returned as instanceId and also appears in the log tag.
 */
class GameServiceLauncher(private val launcherId: Int) : UnityGameLauncher() {
    /**
     * Stored wrapped in SafeCallbackWrapper. While it is null, getGameCallback returns null and
     * every relayed event is dropped.
     */
    private var gameCallback: GameCallback? = null

    /**
     * Runs at construction, so the relay is installed on the parent class before init or start can
     * be called.
     */
    init {
        initLauncherCallback()
    }

    override val instanceId: Int
        get() = launcherId

    override fun getLogTag(): String {
        // For instance 2, pid 1234 and game "abc" this gives "SubProcessUnityLauncher2_1234_abc";
        // the suffix is empty until init sets gameName.
        return "SubProcessUnityLauncher" + instanceId + "_" + Process.myPid() + "_" + (gameName
            ?: "")
    }

    /**
     * The stat flag must be the Boolean true; a String "true" does not match. gameName is set only
     * inside the guarded block, so if runIfStage skips the block the log tag keeps its old suffix.
     */
    override fun init(activity: Activity?, params: Map<String, Any?>) {
        log(Log.INFO, "onStartRuntime")
        runIfStage(1, 2, true) {
            if (params[GameConstants.CONF_KEY_PREF_STATISTIC] == true) {
                createPerfStatistic()
            }
            // A missing name gives an empty string; a non-String value is converted with toString.
            gameName = params[GameConstants.CONF_KEY_NAME]?.toString() ?: ""
            UnityPlayBridge.callScript(getJSON(METHOD_START_RUNTIME, params.toUnityJson(pendingJson)))
        }
    }

    override fun start(activity: Activity?, params: Map<String, Any?>) {
        log(Log.INFO, "onStartGame")
        // Differs from init only in the stage arguments and the method name; gameName is left
        // unchanged.
        runIfStage(4, 16, true) {
            UnityPlayBridge.callScript(
                getJSON(
                    METHOD_START_GAME,
                    params.toUnityJson(pendingJson)
                )
            )
        }
    }

    /**
     * The empty override ignores outside callers; game-side events are routed by setGameCallback
     * instead.
     */
    override fun setCallback(callback: ILauncherCallback?) {
    }

    fun setGameCallback(callback: GameCallback?) {
        // Passing null clears the callback; each non-null call wraps the new callback and replaces
        // the previous one.
        this.gameCallback = callback?.let { SafeCallbackWrapper(it) }
    }

    fun onCrashHappen(
        isNativeCrash: Boolean,
        traceLog: String,
        message: String,
    ): Boolean {
        // Returns the callback's answer, or true when no live callback exists. isNativeCrash moves
        // from the first argument to the last.
        return getGameCallback("onCrashHappen")?.onCrashHappen(traceLog, message, isNativeCrash) ?: true
    }

    override fun reportFps(value: JSONObject) {
        // A missing or non-int "fps" or "frameCount" throws JSONException, which is swallowed
        // here. For example, {"fps":60} sends nothing, so reporting never throws.
        runCatching {
            getGameCallback("onGetFpsCallback")?.onGetFpsCallback(
                value.getInt("fps"),
                value.getInt("frameCount")
            )
        }
    }

    /**
     * The tag is used only in the log line, to name the event being dropped.
     */
    fun getGameCallback(tag: String): GameCallback? {
        val callback = this.gameCallback
        if (callback == null) {
            log(Log.INFO, "mainProcessCallback == null ${stage.get()}")
            return null
        }
        // A callback whose remote binder is gone or unresponsive is treated as absent
        val binder = callback.asBinder()
        // The checks short-circuit, so pingBinder runs only on a non-null binder that reports
        // itself alive.
        if (binder == null || !binder.isBinderAlive || !binder.pingBinder()) {
            log(
                Log.INFO,
                "GameServiceLauncher GET CALLBACK == NULL stage:${
                    AbsUnityGameLauncher.StageNames.toStageName(
                        stage.get()
                    )
                },tag:$tag"
            )
            return null
        }
        return callback
    }

    /**
     * Each override forwards to the live GameCallback and does nothing when there is none. Some
     * names change along the way: onReceiveMessage becomes reportEvent, onReceiveMessageSync
     * becomes request, onReportException becomes reportError, and onReportStatistic becomes
     * onMessage.
     */
    fun initLauncherCallback() {
        super.setCallback(object : ILauncherCallback {
            override fun onInitSuccess() {
                getGameCallback("onInitSuccess")?.onInitSuccess()
            }

            override fun onInitFailure(code: Int, reason: String?) {
                getGameCallback("onInitFailure")?.onInitFailure(code, reason)
            }

            override fun onReady() {
                getGameCallback("onReady")?.onReady()
            }

            override fun onStartSuccess() {
                getGameCallback("onStartSuccess")?.onStartSuccess()
            }

            override fun onStartFailure(code: Int, reason: String?) {
                getGameCallback("onStartFailure")?.onStartFailure(code, reason)
            }

            override fun onExitSuccess() {
                getGameCallback("onExitSuccess")?.onExitSuccess()
            }

            override fun onExitFailure(code: Int, reason: String?) {
                getGameCallback("onExitFailure")?.onExitFailure(code, reason)
            }

            override fun onAddResourceSuccess(path: String) {
                getGameCallback("onAddResourceSuccess")?.onAddResourceSuccess(path)
            }

            override fun onAddResourceFailure(path: String, errorCode: Int, reason: String?) {
                getGameCallback("onAddResourceFailure")?.onAddResourceFailure(
                    path, errorCode, reason
                )
            }

            override fun onReceiveMessage(
                type: String, extra: Map<String, Any?>, tag: Int, isPostToMain: Boolean,
            ) {
                getGameCallback("receiveMessage")?.reportEvent(type, extra, tag, isPostToMain)
            }

            override fun onReceiveMessageSync(
                type: String, extra: Map<String, Any?>, tag: Int,
            ): String? {
                // Returns null both when no live callback exists and when the callback itself
                // returns null, so the caller cannot tell these cases apart.
                return getGameCallback("receiveMessageSync")?.request(type, extra, tag)
            }

            override fun onReportException(
                type: Int,
                location: String,
                message: String,
                content: String,
                extJson: String,
            ) {
                getGameCallback("reportException")?.reportError(
                    type, location, message, content, extJson
                )
            }

            override fun onReportStatistic(event: String, extraJson: String) {
                getGameCallback("reportStatistic")?.onMessage(event, extraJson)
            }

            override fun sendRpc(context: String, header: ByteArray, body: ByteArray) {
                // The header and body arrays are passed on exactly as received.
                getGameCallback("sendRpc")?.sendRpc(context, header, body)

            }

            override fun openWebSocket(url: String, protocol: String?, tag: Int) {
                // The tag is passed through unchanged here and in the other WebSocket, HTTP and
                // download relays below, which carry the same tag value.
                getGameCallback("openWebSocket")?.openWebSocket(url, protocol, tag)
            }

            override fun sendWebSocketText(text: String, tag: Int) {
                getGameCallback("sendWebSocketText")?.sendWebSocketText(text, tag)
            }

            override fun sendWebSocketBinary(binary: ByteArray, tag: Int) {
                getGameCallback("sendWebSocketBinary")?.sendWebSocketBinary(binary, tag)
            }

            override fun closeWebSocket(tag: Int) {
                getGameCallback("closeWebSocket")?.closeWebSocket(tag)
            }

            override fun sendHttp(
                method: Int,
                url: String,
                body: ByteArray,
                header: String,
                readTimeout: Int,
                writeTimeout: Int,
                connectTimeout: Int,
                tag: Int,
            ) {
                // All three timeouts and the header string go to the callback as received; this
                // relay neither checks nor converts them.
                getGameCallback("sendHttp")?.sendHttp(
                    method, url, body, header, readTimeout, writeTimeout, connectTimeout, tag
                )
            }

            override fun cancelHttp(tag: Int) {
                getGameCallback("cancelHttp")?.cancelHttp(tag)
            }

            override fun downloadFile(url: String, tag: Int) {
                // Like every relay in this object, a dead or missing callback makes the request
                // vanish silently without any failure being reported.
                getGameCallback("downloadFile")?.downloadFile(url, tag)
            }
        })
    }
}
