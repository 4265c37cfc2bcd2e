package app.unity.proxy

import android.os.DeadObjectException
import android.os.IBinder
import android.os.IInterface
import android.os.TransactionTooLargeException
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import app.unity.launcher.GameCallback
import app.unity.launcher.GameProxy
import app.unity.launcher.LauncherLog

/**
 * Wraps a remote GameProxy so that a dead peer or an oversized transaction is logged here instead
 * of thrown. Members not overridden are forwarded to proxy by class delegation and keep their
 * exceptions.
 */
internal class GameProxyWrapper(
    private val proxy: GameProxy, private val surfaceId: Int
) : GameProxy by proxy {

    /**
     * Run only when startRuntime or startGame fails with either caught exception. When null, those
     * failures are only logged.
     */
    var deadCallback: (() -> Unit)? = null

    override fun asBinder(): IBinder {
        // Throws ClassCastException if proxy does not also implement IInterface.
        return (proxy as IInterface).asBinder()
    }

    override fun startRuntime(params: Map<String, Any?>?, flags: Int, callback: GameCallback?) {
        try {
            proxy.startRuntime(params, flags, callback)

        } catch (e: DeadObjectException) {
            // The exception is swallowed, so this callback is the only signal the caller gets that
            // the call failed.
            deadCallback?.invoke()
            LauncherLog.logError("DeadObjectException", "onStartRuntime")

        } catch (e: TransactionTooLargeException) {
            // An oversized payload gets the same handling as a dead peer: deadCallback runs, then
            // the failure is logged.
            deadCallback?.invoke()
            LauncherLog.logError("TransactionTooLargeException", "onStartRuntime")
        }
    }

    override fun startGame(params: Map<*, *>?) {
        try {
            proxy.startGame(params)

        } catch (e: DeadObjectException) {
            // Same handling as startRuntime: both exception types run deadCallback before logging.
            deadCallback?.invoke()
            LauncherLog.logError("DeadObjectException", "startGame")

        } catch (e: TransactionTooLargeException) {
            deadCallback?.invoke()
            LauncherLog.logError("TransactionTooLargeException", "startGame")
        }
    }

    /**
     * Catches only DeadObjectException; a TransactionTooLargeException reaches the caller.
     */
    override fun exit(status: Int) {
        try {
            proxy.exit(status)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "exit")
        }
    }

    /**
     * This and the network and download calls below catch both exception types but only log;
     * deadCallback is never run for them.
     */
    override fun sendMessage(target: String?, params: Map<*, *>?, flags: Int) {
        try {
            proxy.sendMessage(target, params, flags)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "sendMessage")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "sendMessage")
        }
    }

    override fun addResource(content: String?) {
        try {
            proxy.addResource(content)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "addResource")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "addResource")
        }
    }

    /**
     * Lifecycle and focus calls catch only DeadObjectException; TransactionTooLargeException
     * propagates.
     */
    override fun onResume() {
        try {
            proxy.onResume()

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onResume")
        }
    }

    override fun onPause() {
        try {
            proxy.onPause()

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onResume")
        }
    }

    override fun onDestroy(mode: Int) {
        try {
            proxy.onDestroy(mode)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onResume")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        try {
            proxy.onWindowFocusChanged(hasFocus)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWindowFocusChanged")
        }
    }

    override fun onRpcBroadcast(method: String?, arguments: ByteArray?, callbacks: ByteArray?) {
        try {
            proxy.onRpcBroadcast(method, arguments, callbacks)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onRpcBroadcast")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onRpcBroadcast")
        }
    }

    override fun onWebSocketOpen(url: String?, flags: Int) {
        try {
            proxy.onWebSocketOpen(url, flags)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWebSocketOpen")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onWebSocketOpen")
        }
    }

    override fun onWebSocketText(text: String?, flags: Int) {
        try {
            proxy.onWebSocketText(text, flags)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWebSocketText")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onWebSocketText")
        }
    }

    override fun onWebSocketBinary(data: ByteArray?, flags: Int) {
        try {
            proxy.onWebSocketBinary(data, flags)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWebSocketBinary")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onWebSocketBinary")
        }
    }

    override fun onWebSocketFailure(errMsg: String?, flags: Int) {
        try {
            proxy.onWebSocketFailure(errMsg, flags)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWebSocketFailure")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onWebSocketFailure")
        }
    }

    override fun onWebSocketClose(code: String?, flags: Int) {
        try {
            proxy.onWebSocketClose(code, flags)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWebSocketClose")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onWebSocketClose")
        }
    }

    override fun onHttpResponse(code: Int, body: String?, data: ByteArray?, flags: Int) {
        try {
            proxy.onHttpResponse(code, body, data, flags)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onHttpResponse")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onHttpResponse")
        }
    }

    override fun onHttpFailure(url: String?, flags: Int) {
        try {
            proxy.onHttpFailure(url, flags)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onHttpFailure")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onHttpFailure")
        }
    }

    override fun onDownloadSuccess(url: String?, range: Boolean, flags: Int) {
        try {
            proxy.onDownloadSuccess(url, range, flags)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onDownloadSuccess")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onDownloadSuccess")
        }
    }

    override fun onDownloadFailure(url: String?, flags: Int) {
        try {
            proxy.onDownloadFailure(url, flags)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onDownloadFailure")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onDownloadFailure")
        }
    }

    override fun onDownloadProgress(progress: Int, fileSize: Long, flags: Int) {
        try {
            proxy.onDownloadProgress(progress, fileSize, flags)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onDownloadProgress")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onDownloadProgress")
        }
    }

    /**
     * Input events catch only DeadObjectException; a TransactionTooLargeException from an event
     * propagates to the caller.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) {
        try {
            proxy.onKeyDown(keyCode, event)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onKeyDown")
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?) {
        try {
            proxy.onKeyUp(keyCode, event)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onKeyUp")
        }
    }

    override fun onTouchEvent(event: MotionEvent?) {
        try {
            proxy.onTouchEvent(event)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onTouchEvent")
        }
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?) {
        try {
            proxy.onKeyMultiple(keyCode, repeatCount, event)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onKeyMultiple")
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?) {
        try {
            proxy.onKeyLongPress(keyCode, event)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onKeyLongPress")
        }
    }

    override fun onGenericMotionEvent(event: MotionEvent?) {
        try {
            proxy.onGenericMotionEvent(event)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onGenericMotionEvent")
        }
    }


    // surface --------------------------------------------

    override fun onSurfaceCreated(surface: Surface?) {
        try {
            proxy.onSurfaceCreated(surface)

        } catch (e: DeadObjectException) {
            // surfaceId appears only in these log messages, to show which surface the failed call
            // was for.
            LauncherLog.logError("DeadObjectException", "onSurfaceCreate :$surfaceId")
        }
    }

    override fun onSurfaceChanged(surface: Surface?) {
        try {
            proxy.onSurfaceChanged(surface)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onSurfaceChange :$surfaceId")
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        try {
            proxy.onSurfaceDestroyed(surface)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onSurfaceDestroy")
        }
    }
}
