/*
 * Runs a Unity game launcher in a separate process and relays its events to the main process over
 * a binder callback. init and start each send a JSON message to the Unity script bridge inside a
 * staged step. At construction, initCallback installs a local launcher callback, and every one of
 * its methods forwards to the remote GameCallback. Forwarding goes through getCallback2, which
 * logs and drops the event when no remote callback is set or its binder is dead. Events raised
 * before setGameCallback receives a live callback are therefore lost.
 */
package com.garvitor.mul

import game.remote.aidl.GameCallback
import game.remote.core.GameCallbackWrapper
import android.app.Activity
import android.os.Process
import android.util.Log
import com.garvitor.unity3d.IGameLauncher
import com.garvitor.unity3d.UnityGameLauncher
import com.garvitor.unity3d.UnityPlayBridge
import com.garvitor.unity3d.toUnityJson
import org.json.JSONObject

/**
 * instanceId appears only in the log tag here, so several launchers can be told apart in logs.
 */
class GameServiceLauncher(override val instanceId: Int) : UnityGameLauncher() {

    /**
     * Holds the wrapped remote callback. It stays null until setGameCallback gets a non-null
     * value, and passing null clears it.
     */
    private var gameCallback: GameCallback? = null

    /**
     * Example: instance 3 in process 1200 before init gives "SubProcessUnityLauncher3_1200_",
     * because mGameId is still unset and falls back to an empty string.
     */
    override fun buildLogTag(): String =
        "SubProcessUnityLauncher${instanceId}_${Process.myPid()}_${mGameId ?: ""}"

    init {
        // Installs the relaying callback before anything else runs. The empty setCallback override
        // means callers cannot replace it through that method.
        initCallback()
    }

    fun setGameCallback(callback: GameCallback?) {
        gameCallback = callback?.let { GameCallbackWrapper(it) }
    }

    override fun init(activity: Activity?, params: Map<String, Any?>) {
        log(Log.INFO, "onStartRuntime")
        // Work runs through runInStage with stage arguments 1 and 2. start uses 4 and 16.
        runInStage(1, 2, true) {

            // Only a Boolean true enables statistics. A String "true" compares unequal and is
            // ignored.
            if (params["prefStatisticEnable"] == true) {
                createPerfStatistic()
            }

            // A missing or null gameName leaves an empty game id rather than null.
            mGameId = params["gameName"]?.toString() ?: ""

            // Serialises all params together with paramObj into the startRuntime message for the
            // Unity side.
            UnityPlayBridge.callScript(buildMessage("startRuntime", params.toUnityJson(paramObj)))
        }
    }

    override fun start(activity: Activity?, params: Map<String, Any?>) {
        log(Log.INFO, "onStartGame")
        runInStage(4, 16, true) {
            UnityPlayBridge.callScript(buildMessage("startGame", params.toUnityJson(paramObj)))
        }
    }

    // Events reach the main process through setGameCallback instead.
    override fun setCallback(callback: IGameLauncher.ILauncherCallback?) {}

    fun onCrashHappen(isNativeCrash: Boolean, traceLog: String, message: String): Boolean {
        // Note the reordering: isNativeCrash moves to the last argument. With no live callback
        // this returns true.
        return getCallback2("onCrashHappen")?.onCrashHappen(traceLog, message, isNativeCrash) ?: true
    }

    override fun reportFps(value: JSONObject) {
        // Any Throwable is swallowed here. That covers a JSONException when fps or frameCount is
        // missing or not an int, and any failure from the remote call.
        try {
            getCallback2("onGetFpsCallback")?.onGetFps(
                value.getInt("fps"), value.getInt("frameCount")
            )
        } catch (e: Throwable) {
            // Malformed fps payloads are ignored.
        }
    }

    /** Returns the main process callback only while its binder is still alive. */
    fun getCallback2(tag: String): GameCallback? {
        // Reads the field once, so a concurrent setGameCallback cannot change the callback between
        // the checks and the return.
        val callback = gameCallback
        if (callback == null) {
            log(Log.INFO, "mainProcessCallback == null ${stage.get()}")
            return null
        }
        val ret = callback?.asBinder()
        // Checks both that the binder is alive and that a ping succeeds. If the main process has
        // died, callers get null and skip the event.
        if (ret == null || !ret.isBinderAlive || !ret.pingBinder()) {
            log(Log.INFO, "GameServiceLauncher GET CALLBACK == NULL stage:${stage.get()},tag:$tag")
            return null
        }
        return callback
    }

    fun initCallback() {
        // Assigns the inherited callback field, which the base launcher uses to report events.
        callback = object : IGameLauncher.ILauncherCallback {

            override fun onInitSuccess() {
                getCallback2("onInitSuccess")?.onInitSuccess()
            }

            override fun onInitFailure(code: Int, message: String?) {
                getCallback2("onInitFailure")?.onInitFailure(code, message)
            }

            override fun onReady() {
                getCallback2("onReady")?.onReady()
            }

            override fun onStartSuccess() {
                getCallback2("onStartSuccess")?.onStartSuccess()
            }

            override fun onStartFailure(code: Int, message: String?) {
                getCallback2("onStartFailure")?.onStartFailure(code, message)
            }

            override fun onExitSuccess() {
                getCallback2("onExitSuccess")?.onExitSuccess()
            }

            override fun onExitFailure(code: Int, message: String?) {
                getCallback2("onExitFailure")?.onExitFailure(code, message)
            }

            override fun onAddResourceSuccess(path: String) {
                getCallback2("onAddResourceSuccess")?.onAddResourceSuccess(path)
            }

            override fun onAddResourceFailure(path: String, code: Int, message: String?) {
                getCallback2("onAddResourceFailure")?.onAddResourceFailure(path, code, message)
            }

            override fun onReceiveMessage(
                type: String,
                extra: Map<String, Any?>,
                session: Int,
                interact: Boolean
            ) {
                getCallback2("receiveMessage")?.receiveMessage(type, extra, session, interact)
            }

            override fun onReceiveMessageSync(
                type: String,
                extra: Map<String, Any?>,
                session: Int
            ): String? {
                // Returns null when the main process callback is unavailable, so callers must
                // handle a missing reply.
                return getCallback2("receiveMessageSync")?.receiveMessageSync(type, extra, session)
            }

            override fun onReportException(
                report_code: Int, location: String, message: String, content: String,
                extJson: String
            ) {
                getCallback2("reportException")?.reportException(report_code, location, message, content, extJson)
            }

            override fun onReportStatistic(event: String, extraJson: String) {
                getCallback2("reportStatistic")?.reportStatistic(event, extraJson)
            }

            override fun sendRpc(context: String, header: ByteArray, body: ByteArray) {
                // RPC, WebSocket and HTTP requests from the game are carried out by the main
                // process. When it is unreachable they are dropped without any failure signal back
                // to the caller.
                getCallback2("sendRpc")?.sendRpc(context, header, body)
            }

            override fun openWebSocket(url: String, protocol: String?, session: Int) {
                getCallback2("openWebSocket")?.openWebSocket(url, protocol, session)
            }

            override fun sendWebSocketText(text: String, session: Int) {
                getCallback2("sendWebSocketText")?.sendWebSocketText(text, session)
            }

            override fun sendWebSocketBinary(binary: ByteArray, session: Int) {
                getCallback2("sendWebSocketBinary")?.sendWebSocketBinary(binary, session)
            }

            override fun closeWebSocket(session: Int) {
                getCallback2("closeWebSocket")?.closeWebSocket(session)
            }

            override fun sendHttp(
                session: Int,
                url: String,
                body: ByteArray,
                header: String,
                action: Int,
                timeout: Int,
                retry: Int,
                flags: Int
            ) {
                getCallback2("sendHttp")?.sendHttp(
                    session,
                    url,
                    body,
                    header,
                    action,
                    timeout,
                    retry,
                    flags
                )
            }

            override fun cancelHttp(session: Int) {
                getCallback2("cancelHttp")?.cancelHttp(session)
            }

            override fun downloadFile(url: String, session: Int) {
                getCallback2("downloadFile")?.downloadFile(url, session)
            }
        }
    }
}
