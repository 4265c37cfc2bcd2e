/*
 * Wraps a GameCallback so that calls into it keep working after the process hosting that callback
 * has died. Each override passes its arguments unchanged to the wrapped callback. If that call
 * throws DeadObjectException, the override logs a label through LauncherLog and returns a
 * fallback: nothing for the Unit methods, an empty string for request, and false for
 * onCrashHappen. The wrapper holds no state beyond the wrapped callback, so it can stand in
 * wherever a GameCallback is expected.
 */
package app.gameprocess.pool

import android.os.DeadObjectException
import android.os.IBinder
import app.unity.launcher.GameCallback
import app.unity.launcher.LauncherLog

/**
 * SafeCallbackWrapper 是一个代理类，避免 DeadObjectException 导致进程崩溃。
 */
class SafeCallbackWrapper(val callback: GameCallback) : GameCallback {

    /**
     * Every method forwards to callback and catches only DeadObjectException, which is thrown when
     * the process hosting the callback has died. Other RemoteException subclasses and runtime
     * exceptions still reach the caller.
     */
    override fun onInitSuccess() = try {
        callback.onInitSuccess()
    } catch (e: DeadObjectException) {
        // The call is logged and dropped, not retried or queued, so a dead peer silently loses the
        // event.
        LauncherLog.logError("DeadObjectException", "onInitSuccess")
    }

    override fun onInitFailure(code: Int, message: String?) = try {
        // Null code messages pass through untouched, so the wrapped callback sees exactly what the
        // caller supplied.
        callback.onInitFailure(code, message)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onInitFailure")
    }

    override fun onReady() = try {
        callback.onReady()
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onReady")
    }

    override fun onStartSuccess() = try {
        callback.onStartSuccess()
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onStartSuccess")
    }

    override fun onStartFailure(code: Int, message: String?) = try {
        callback.onStartFailure(code, message)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onStartFailure")
    }

    override fun onExitSuccess() = try {
        callback.onExitSuccess()
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onExitSuccess")
    }

    /**
     * The failure callbacks are wrapped too, so a dead peer drops the news of a failure as well as
     * of a success.
     */
    override fun onExitFailure(code: Int, message: String?) = try {
        callback.onExitFailure(code, message)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onExitFailure")
    }

    override fun onAddResourceSuccess(resource: String?) = try {
        callback.onAddResourceSuccess(resource)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onAddResourceSuccess")
    }

    override fun onAddResourceFailure(resource: String?, code: Int, message: String?) = try {
        callback.onAddResourceFailure(resource, code, message)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onAddResourceFailure")
    }

    override fun reportEvent(name: String?, params: Map<Any?, Any?>?, tag: Int, isPostToMain: Boolean) = try {
        callback.reportEvent(name, params, tag, isPostToMain)
    } catch (e: DeadObjectException) {
        // The log label here is receiveMessage, not the method name, so a search of the logs for
        // this call must use that label.
        LauncherLog.logError("DeadObjectException", "receiveMessage")
    }

    /**
     * With the peer gone this returns an empty string instead of throwing, so the caller always
     * gets a non-null String.
     */
    override fun request(name: String?, params: Map<Any?, Any?>?, tag: Int): String = try {
        callback.request(name, params, tag)
    } catch (e: DeadObjectException) {
        // This logs under receiveMessageSync, and the empty string it then yields is the fallback
        // the class comment above request describes.
        LauncherLog.logError("DeadObjectException", "receiveMessageSync")
        ""
    }

    override fun reportError(type: Int, location: String?, message: String?, content: String?, extJson: String?) = try {
        callback.reportError(type, location, message, content, extJson)
    } catch (e: DeadObjectException) {
        // This logs under reportException, so crash reports lost to a dead peer show up under that
        // label.
        LauncherLog.logError("DeadObjectException", "reportException")
    }

    override fun onMessage(key: String?, value: String?) = try {
        callback.onMessage(key, value)
    } catch (e: DeadObjectException) {
        // This logs under reportStatistic even though the method forwards a key and value message.
        LauncherLog.logError("DeadObjectException", "reportStatistic")
    }

    override fun sendRpc(name: String?, header: ByteArray?, payload: ByteArray?) = try {
        // The header and payload arrays are handed over as the same references, and the wrapper
        // neither checks nor copies them.
        callback.sendRpc(name, header, payload)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "sendRpc")
    }

    override fun openWebSocket(url: String?, protocol: String?, id: Int) = try {
        // When the peer is dead, no socket is opened and nothing is reported back for this id. The
        // caller gets no signal that the id is unusable.
        callback.openWebSocket(url, protocol, id)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "openWebSocket")
    }

    override fun sendWebSocketText(text: String?, id: Int) = try {
        callback.sendWebSocketText(text, id)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "sendWebSocketText")
    }

    override fun sendWebSocketBinary(data: ByteArray?, id: Int) = try {
        callback.sendWebSocketBinary(data, id)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "sendWebSocketBinary")
    }

    override fun closeWebSocket(id: Int) = try {
        callback.closeWebSocket(id)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "closeWebSocket")
    }

    /**
     * All eight arguments go through in order. If the peer is dead, the wrapper reports no failure
     * for requestId, so anything waiting on that id gets no answer from here.
     */
    override fun sendHttp(method: Int, url: String?, body: ByteArray?, header: String?, readTimeout: Int, writeTimeout: Int, connectTimeout: Int, requestId: Int) = try {
        callback.sendHttp(method, url, body, header, readTimeout, writeTimeout, connectTimeout, requestId)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "sendHttp")
    }

    override fun cancelHttp(requestId: Int) = try {
        // A cancel lost to a dead peer is silent too. That is harmless only if the request it
        // targets was lost the same way.
        callback.cancelHttp(requestId)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "cancelHttp")
    }

    override fun downloadFile(url: String?, requestId: Int) = try {
        // Like sendHttp, a dead peer means no download starts and no result is delivered for
        // requestId.
        callback.downloadFile(url, requestId)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "downloadFile")
    }

    /**
     * A dead peer makes this return false, which the caller cannot tell apart from the callback
     * itself returning false.
     */
    override fun onCrashHappen(traceLog: String?, message: String?, isNativeCrash: Boolean): Boolean = try {
        callback.onCrashHappen(traceLog, message, isNativeCrash)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onCrashHappen")
        // The false is the value of the catch branch, and so the value of the whole try
        // expression.
        false
    }

    override fun onGetFpsCallback(fps: Int, frameCount: Int) = try {
        // FPS samples can arrive often, so a dead peer produces one error log per sample and never
        // stops the sender.
        callback.onGetFpsCallback(fps, frameCount)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onGetFpsCallback")
    }

    /**
     * Returns the wrapped callback's binder, not a binder for this wrapper, so identity checks and
     * death links target the remote side.
     */
    override fun asBinder(): IBinder {
        // This is a plain delegation with no try, because reading the binder reference does not
        // make a remote call.
        return callback.asBinder()
    }
}
