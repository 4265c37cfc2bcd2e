package app.gameprocess.pool

import android.os.DeadObjectException
import android.os.IBinder
import android.os.IInterface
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

    override fun onInitFailure(statusCode: Int, message: String?) = try {
        callback.onInitFailure(statusCode, message)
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

    override fun onStartFailure(statusCode: Int, message: String?) = try {
        callback.onStartFailure(statusCode, message)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onStartFailure")
    }

    override fun onExitSuccess() = try {
        callback.onExitSuccess()
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onExitSuccess")
    }

    override fun onExitFailure(statusCode: Int, message: String?) = try {
        callback.onExitFailure(statusCode, message)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onExitFailure")
    }

    override fun onAddResourceSuccess(path: String?) = try {
        callback.onAddResourceSuccess(path)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onAddResourceSuccess")
    }

    override fun onAddResourceFailure(path: String?, statusCode: Int, message: String?) = try {
        callback.onAddResourceFailure(path, statusCode, message)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onAddResourceFailure")
    }

    override fun reportEvent(path: String?, map: Map<Any?, Any?>?, statusCode: Int, flag: Boolean) = try {
        callback.reportEvent(path, map, statusCode, flag)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "receiveMessage")
    }

    /**
     * With the peer gone this returns an empty string instead of throwing, so the caller always
     * gets a non-null String.
     */
    override fun request(path: String?, map: Map<Any?, Any?>?, statusCode: Int): String = try {
        callback.request(path, map, statusCode)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "receiveMessageSync")
        ""
    }

    override fun reportError(type: Int, name: String?, reason: String?, stacktrace: String?, filename: String?) = try {
        callback.reportError(type, name, reason, stacktrace, filename)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "reportException")
    }

    override fun onMessage(type: String?, message: String?) = try {
        callback.onMessage(type, message)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "reportStatistic")
    }

    override fun sendRpc(param1: String?, param2: ByteArray?, param3: ByteArray?) = try {
        callback.sendRpc(param1, param2, param3)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "sendRpc")
    }

    override fun openWebSocket(param1: String?, param2: String?, param3: Int) = try {
        callback.openWebSocket(param1, param2, param3)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "openWebSocket")
    }

    override fun sendWebSocketText(param1: String?, param2: Int) = try {
        callback.sendWebSocketText(param1, param2)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "sendWebSocketText")
    }

    override fun sendWebSocketBinary(param1: ByteArray?, param2: Int) = try {
        callback.sendWebSocketBinary(param1, param2)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "sendWebSocketBinary")
    }

    override fun closeWebSocket(param1: Int) = try {
        callback.closeWebSocket(param1)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "closeWebSocket")
    }

    override fun sendHttp(param1: Int, param2: String?, param3: ByteArray?, param4: String?, param5: Int, param6: Int, param7: Int, param8: Int) = try {
        callback.sendHttp(param1, param2, param3, param4, param5, param6, param7, param8)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "sendHttp")
    }

    override fun cancelHttp(param1: Int) = try {
        callback.cancelHttp(param1)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "cancelHttp")
    }

    override fun downloadFile(param1: String?, param2: Int) = try {
        callback.downloadFile(param1, param2)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "downloadFile")
    }

    /**
     * A dead peer makes this return false, which the caller cannot tell apart from the callback
     * itself returning false.
     */
    override fun onCrashHappen(option: String?, value: String?, extra: Boolean): Boolean = try {
        callback.onCrashHappen(option, value, extra)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onCrashHappen")
        false
    }

    override fun onGetFpsCallback(index: Int, value: Int) = try {
        callback.onGetFpsCallback(index, value)
    } catch (e: DeadObjectException) {
        LauncherLog.logError("DeadObjectException", "onGetFpsCallback")
    }

    /**
     * Returns the wrapped callback's binder, not a binder for this wrapper, so identity checks and
     * death links target the remote side. The cast throws ClassCastException if callback does not
     * implement IInterface.
     */
    override fun asBinder(): IBinder {
        return (callback as IInterface).asBinder()
    }
}
