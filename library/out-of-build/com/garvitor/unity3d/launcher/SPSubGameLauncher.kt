/*
 * Runs a game launcher inside a sub-process and relays its events to the main process through a
 * binder callback. The constructor installs a forwarding launcherCallback, and setCallback is a
 * no-op, so that forwarder stays in place. init moves the stage from NONE to INIT, applies config,
 * then starts the game. Every outgoing relay first goes through getMainCallback, which returns
 * null when the callback is absent or its binder is dead. In that case the event is dropped after
 * a log line, and sync calls yield null.
 */
package com.garvitor.unity3d.launcher

import android.app.Activity
import android.os.Bundle
import android.os.Message
import android.util.Log
import com.garvitor.unity3d.IGameLauncher
import com.garvitor.unity3d.MainCallback
import org.json.JSONObject

/**
 * When mainProcessCallback is null, every relay below is skipped and only logged.
 */
class SPSubGameLauncher(
    override val instanceId: Int,
    val mainProcessCallback: MainCallback?
) : MainGameLauncher() {

    init {
        // Runs at construction so the forwarder exists before init can trigger any launcher event.
        registerLauncherCallback()
    }

    override fun createProcessTag(): String {
        // With instanceId 3, pid 1234 and a null tag, this yields
        // "SubProcessUnityLauncher3_1234_".
        return "SubProcessUnityLauncher" + instanceId + "_" + android.os.Process.myPid() + "_" + (tag ?: "")
    }

    override fun isSubProcess(): Boolean = true

    override fun init(activity: Activity?, params: Map<String, Any>) {
        log(Log.INFO, "onStartRuntime")
        // The block runs config before startGame, so the game starts with the supplied activity
        // and params already applied.
        switchStage(GameStage.NONE, GameStage.INIT, false) {
            initConfig(activity, params)
            startGame()
        }
    }

    override fun setCallback(callback: IGameLauncher.ILauncherCallback?) {
        //多进程模式下不允许直接设置callback
    }

    /**
     * Parameters are reordered for the main callback, with isNativeCrash passed last. If no live
     * callback exists, it returns true.
     */
    fun onCrashHappen(isNativeCrash: Boolean, traceLog: String, message: String): Boolean {
        getMainCallback("onCrashHappen")?.let {
            return it.onCrashHappen(traceLog, message, isNativeCrash)
        } ?: return true
    }

    override fun handleFpsInfo(value: JSONObject) {
        // Swallows a JSONException from a missing "fps" or "frameCount" key as well as failures of
        // the remote call.
        runCatching {
            getMainCallback("onGetFpsCallback")?.onFpsInfo(value.getInt("fps"), value.getInt("frameCount"))
        }
    }

    override fun sendGameMessage(handleId: String, gameMsg: Message) {
        getMainCallback("sendGameMessage")?.let {
            // The Message is flattened into a Bundle of arg1, arg2, what and obj's string form;
            // the Message itself is not sent.
            val paramsBundle = Bundle().apply {
                putInt("arg1", gameMsg.arg1)
                putInt("arg2", gameMsg.arg2)
                putInt("what", gameMsg.what)
                putString("data", gameMsg.obj.toString())
            }
            it.onGameMessage(handleId, paramsBundle)
        }
    }

    /**
     * Builds the same Bundle as sendGameMessage, but waits for and returns the main process's
     * answer.
     */
    override fun sendGameMessageSync(handleId: String, gameMsg: Message): Any? {
        getMainCallback("sendGameMessageSync")?.let {
            val paramsBundle = Bundle().apply {
                putInt("arg1", gameMsg.arg1)
                putInt("arg2", gameMsg.arg2)
                putInt("what", gameMsg.what)
                putString("data", gameMsg.obj.toString())
            }
            return it.onGameMessageSync(handleId, paramsBundle)
        }
        // Reached only when no live callback exists, so callers see the same null as a remote null
        // result.
        return null
    }

    override fun onOtherMethodResult(method: String, params: JSONObject) {
        // params crosses the process boundary as its JSON string, and any failure is discarded.
        runCatching {
            getMainCallback("onOtherMethodResult")?.onOtherMethodResult(method, params.toString())
        }
    }

    /**
     * 获取主进程回调，回调为空或Binder不可用时返回null
     */
    fun getMainCallback(tag: String): MainCallback? {
        // A local copy lets the null check smart-cast and keeps the rest of the method on one
        // reference.
        val callback = mainProcessCallback
        if (callback == null) {
            log(Log.INFO, "mainProcessCallback == null " + mGameStage.get())
            return null
        }
        val binder = callback.asBinder()
        // A null binder makes this false. isBinderAlive is checked before pingBinder, and both
        // must succeed before the callback is returned.
        val isValid = binder?.isBinderAlive == true && binder.pingBinder()
        if (!isValid) {
            // The tag names the caller, so the log shows which event was dropped and at what
            // stage.
            log(
                Log.INFO,
                "GameServiceLauncher GET CALLBACK == NULL stage:" +
                    "${GameStage.toString(mGameStage.get())},tag:$tag"
            )
            return null
        }
        return callback
    }

    fun registerLauncherCallback() {
        // Each override relays its arguments unchanged to the same-named main-process method,
        // using the event name as the lookup tag.
        launcherCallback = object : IGameLauncher.ILauncherCallback {
            override fun onInitSuccess() {
                getMainCallback("onInitSuccess")?.onInitSuccess()
            }

            override fun onInitFailure(errCode: Int, errMsg: String?) {
                getMainCallback("onInitFailure")?.onInitFailure(errCode, errMsg)
            }

            override fun onReady() {
                getMainCallback("onReady")?.onReady()
            }

            override fun onStartSuccess() {
                getMainCallback("onStartSuccess")?.onStartSuccess()
            }

            override fun onStartFailure(errCode: Int, errMsg: String?) {
                getMainCallback("onStartFailure")?.onStartFailure(errCode, errMsg)
            }

            override fun onExitSuccess() {
                getMainCallback("onExitSuccess")?.onExitSuccess()
            }

            override fun onExitFailure(errCode: Int, errMsg: String?) {
                getMainCallback("onExitFailure")?.onExitFailure(errCode, errMsg)
            }

            override fun onAddResourceSuccess(path: String) {
                getMainCallback("onAddResourceSuccess")?.onAddResourceSuccess(path)
            }

            override fun onAddResourceFailure(path: String, errCode: Int, errMsg: String?) {
                getMainCallback("onAddResourceFailure")?.onAddResourceFailure(path, errCode, errMsg)
            }

            override fun onReceiveMessage(type: String, extra: Map<String, Any>, reqId: Int, isSync: Boolean) {
                getMainCallback("receiveMessage")?.onReceiveMessage(type, extra, reqId, isSync)
            }

            // Returns null when the main process is unreachable, as well as when it answers null.
            override fun onReceiveMessageSync(type: String, extra: Map<String, Any>, reqId: Int): String? {
                return getMainCallback("receiveMessageSync")?.onReceiveMessageSync(type, extra, reqId)
            }

            override fun onReportException(
                type: Int,
                location: String,
                message: String,
                content: String,
                extJson: String
            ) {
                getMainCallback("reportException")?.onReportException(type, location, message, content, extJson)
            }

            override fun onReportStatistic(event: String, extraJson: String) {
                getMainCallback("reportStatistic")?.onReportStatistic(event, extraJson)
            }

            // RPC, WebSocket, HTTP and download work is handed to the main process; these relays
            // only pass the arguments through.
            override fun sendRpc(context: String, header: ByteArray, body: ByteArray) {
                getMainCallback("sendRpc")?.sendRpc(context, header, body)
            }

            // sockedId is passed through unchanged, so later text, binary and close calls must
            // reuse the same id.
            override fun openWebSocket(url: String, protocols: String?, sockedId: Int) {
                getMainCallback("openWebSocket")?.openWebSocket(url, protocols, sockedId)
            }

            override fun sendWebSocketText(text: String, sockedId: Int) {
                getMainCallback("sendWebSocketText")?.sendWebSocketText(text, sockedId)
            }

            override fun sendWebSocketBinary(binary: ByteArray, sockedId: Int) {
                getMainCallback("sendWebSocketBinary")?.sendWebSocketBinary(binary, sockedId)
            }

            override fun closeWebSocket(sockedId: Int) {
                getMainCallback("closeWebSocket")?.closeWebSocket(sockedId)
            }

            override fun sendHttp(
                requestID: Int,
                url: String,
                body: ByteArray,
                header: String,
                timeout: Int,
                method: Int,
                port: Int,
                useHttp2: Int
            ) {
                // Arguments keep the exact order of the main-process method's parameters.
                getMainCallback("sendHttp")?.sendHttp(
                    requestID, url,
                    body, header, timeout,
                    method, port, useHttp2
                )
            }

            override fun cancelHttp(reqId: Int) {
                // reqId is expected to be the requestID given to an earlier sendHttp.
                getMainCallback("cancelHttp")?.cancelHttp(reqId)
            }

            override fun downloadFile(url: String, requestId: Int) {
                getMainCallback("downloadFile")?.downloadFile(url, requestId)
            }
        }
    }
}
