/*
 * Forwards game-side calls to a remote GameProxy, with each override placing the forwarded call
 * inside a try/catch. The calls fall into three groups. The start calls catch both binder
 * exceptions and fire deadCallback. Messaging, network and download calls catch both exceptions
 * but only log. Lifecycle, focus, input and surface calls catch only DeadObjectException. The
 * owner sets deadCallback after construction, and the constructor's launcherId is read only when
 * building surface log messages.
 */
package app.unity.proxy

import android.os.DeadObjectException
import android.os.IBinder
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
    private val proxy: GameProxy, private val launcherId: Int
) : GameProxy by proxy {

    /**
     * Run only when startRuntime or startGame fails with either caught exception. When null, those
     * failures are only logged.
     */
    var deadCallback: (() -> Unit)? = null

    /**
     * This override only forwards, with no try/catch, so any exception from proxy.asBinder reaches
     * the caller. The returned binder belongs to the wrapped proxy, not the wrapper, so binder
     * comparisons or death links made through it target the remote object.
     */
    override fun asBinder(): IBinder {
        return proxy.asBinder()
    }

    /**
     * Here launcherId names the parameter, which shadows the constructor property. The value
     * forwarded to proxy is the caller's argument, not the one given to the wrapper.
     */
    override fun startRuntime(param: Map<String, Any?>?, launcherId: Int, callback: GameCallback?) {
        try {
            // On a normal return nothing else happens, and deadCallback is not run.
            proxy.startRuntime(param, launcherId, callback)

        } catch (e: DeadObjectException) {
            // The exception is swallowed, so this callback is the only signal the caller gets that
            // the call failed.
            deadCallback?.invoke()
            // The log runs after the callback. If deadCallback itself throws, this line is skipped
            // and that exception leaves startRuntime.
            LauncherLog.logError("DeadObjectException", "onStartRuntime")

        } catch (e: TransactionTooLargeException) {
            // An oversized payload gets the same handling as a dead peer: deadCallback runs, then
            // the failure is logged.
            deadCallback?.invoke()
            // As with the dead-peer case, the runtime start is not retried. The caller learns of
            // the failure only through deadCallback.
            LauncherLog.logError("TransactionTooLargeException", "onStartRuntime")
        }
    }

    override fun startGame(map: Map<*, *>?) {
        try {
            // A null map is passed through unchanged, because no check is made here.
            proxy.startGame(map)

        } catch (e: DeadObjectException) {
            // Same handling as startRuntime: both exception types run deadCallback before logging.
            deadCallback?.invoke()
            LauncherLog.logError("DeadObjectException", "startGame")

        } catch (e: TransactionTooLargeException) {
            // A throwing deadCallback skips the log line below in the same way as in startRuntime.
            deadCallback?.invoke()
            LauncherLog.logError("TransactionTooLargeException", "startGame")
        }
    }

    /**
     * Catches only DeadObjectException; a TransactionTooLargeException reaches the caller.
     */
    override fun exit(launcherId: Int) {
        try {
            // The launcherId parameter shadows the property here as well. The argument, not the
            // wrapper's id, reaches proxy.
            proxy.exit(launcherId)

        } catch (e: DeadObjectException) {
            // After this log the method returns normally, so the caller cannot tell that the exit
            // did not reach the peer.
            LauncherLog.logError("DeadObjectException", "exit")
        }
    }

    /**
     * This and the network and download calls below catch both exception types but only log;
     * deadCallback is never run for them.
     */
    override fun sendMessage(action: String?, extra: Map<*, *>?, tag: Int) {
        try {
            // Both exceptions are swallowed, so a message that failed to send is simply dropped,
            // and tag goes nowhere else.
            proxy.sendMessage(action, extra, tag)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "sendMessage")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "sendMessage")
        }
    }

    override fun addResource(resPath: String?) {
        try {
            // A null resPath is forwarded as is, and failures are only logged.
            proxy.addResource(resPath)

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
            // Only a dead peer is absorbed here. Any other exception from the call, including an
            // oversized transaction, propagates.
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

    override fun onDestroy(launcherId: Int) {
        try {
            // The launcherId parameter shadows the property, and the caller's value is what proxy
            // receives.
            proxy.onDestroy(launcherId)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onResume")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        try {
            // A dead peer makes this focus change a no-op apart from the log line.
            proxy.onWindowFocusChanged(hasFocus)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWindowFocusChanged")
        }
    }

    override fun onRpcBroadcast(context: String?, header: ByteArray?, body: ByteArray?) {
        try {
            // Both byte arrays travel in a single binder call. If together they exceed the
            // transaction limit, the broadcast is dropped after logging and is not split or
            // retried.
            proxy.onRpcBroadcast(context, header, body)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onRpcBroadcast")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onRpcBroadcast")
        }
    }

    override fun onWebSocketOpen(protocol: String?, reference: Int) {
        try {
            // The wrapper gives no failure signal back for reference. The exception is logged, and
            // the method returns as if the event had been delivered.
            proxy.onWebSocketOpen(protocol, reference)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWebSocketOpen")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onWebSocketOpen")
        }
    }

    override fun onWebSocketText(msg: String?, reference: Int) {
        try {
            // A text frame that fails to cross the binder is lost, and only the log records it.
            proxy.onWebSocketText(msg, reference)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWebSocketText")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onWebSocketText")
        }
    }

    override fun onWebSocketBinary(msg: ByteArray?, reference: Int) {
        try {
            // Binary frames are the websocket payload most likely to hit the transaction limit.
            // That case is caught and logged rather than thrown.
            proxy.onWebSocketBinary(msg, reference)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWebSocketBinary")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onWebSocketBinary")
        }
    }

    override fun onWebSocketFailure(msg: String?, reference: Int) {
        try {
            // If the failure notice itself cannot be delivered, the peer never hears of the socket
            // failure through this call.
            proxy.onWebSocketFailure(msg, reference)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWebSocketFailure")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onWebSocketFailure")
        }
    }

    override fun onWebSocketClose(msg: String?, reference: Int) {
        try {
            // The close event is dropped on either exception, so the peer may keep state for
            // reference.
            proxy.onWebSocketClose(msg, reference)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onWebSocketClose")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onWebSocketClose")
        }
    }

    override fun onHttpResponse(code: Int, header: String?, body: ByteArray?, reference: Int) {
        try {
            // The status code, header string and body array all go in one transaction. A large
            // body can trigger the oversized case, which is logged and swallowed.
            proxy.onHttpResponse(code, header, body, reference)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onHttpResponse")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onHttpResponse")
        }
    }

    override fun onHttpFailure(msg: String?, reference: Int) {
        try {
            // As with the other network callbacks, a failed delivery only produces a log entry.
            proxy.onHttpFailure(msg, reference)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onHttpFailure")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onHttpFailure")
        }
    }

    override fun onDownloadSuccess(path: String?, fromCache: Boolean, reference: Int) {
        try {
            // path and fromCache are forwarded unchanged, and a failed delivery loses the success
            // notice.
            proxy.onDownloadSuccess(path, fromCache, reference)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onDownloadSuccess")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onDownloadSuccess")
        }
    }

    override fun onDownloadFailure(msg: String?, reference: Int) {
        try {
            // Delivery failures are logged under this method's name and are not reported further.
            proxy.onDownloadFailure(msg, reference)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onDownloadFailure")

        } catch (e: TransactionTooLargeException) {
            LauncherLog.logError("TransactionTooLargeException", "onDownloadFailure")
        }
    }

    override fun onDownloadProgress(progress: Int, total: Long, reference: Int) {
        try {
            // progress is an Int while total is a Long. Both are passed through without conversion
            // or range checks.
            proxy.onDownloadProgress(progress, total, reference)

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
    override fun onKeyDown(code: Int, event: KeyEvent?) {
        try {
            // Key events catch only DeadObjectException. Any other exception, including an
            // oversized transaction, reaches the caller.
            proxy.onKeyDown(code, event)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onKeyDown")
        }
    }

    override fun onKeyUp(code: Int, event: KeyEvent?) {
        try {
            proxy.onKeyUp(code, event)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onKeyUp")
        }
    }

    override fun onTouchEvent(event: MotionEvent?) {
        // A null event is forwarded as is. A dead peer turns each touch into a log line.
        try {
            proxy.onTouchEvent(event)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onTouchEvent")
        }
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?) {
        try {
            // repeatCount is forwarded without being checked here.
            proxy.onKeyMultiple(keyCode, repeatCount, event)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onKeyMultiple")
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?) {
        try {
            // The same single-catch rule as the other key events applies.
            proxy.onKeyLongPress(keyCode, event)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onKeyLongPress")
        }
    }

    override fun onGenericMotionEvent(motionEvent: MotionEvent?) {
        try {
            // A dead peer is logged, and any other exception propagates.
            proxy.onGenericMotionEvent(motionEvent)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onGenericMotionEvent")
        }
    }


    // surface --------------------------------------------

    override fun onSurfaceCreated(surface: Surface?) {
        try {
            // No parameter shadows launcherId here, so the property's value is the one written
            // into the log message.
            proxy.onSurfaceCreated(surface)

        } catch (e: DeadObjectException) {
            // The launcherId property appears only in these log messages, to show which launcher
            // the failed call was for.
            LauncherLog.logError("DeadObjectException", "onSurfaceCreate :$launcherId")
        }
    }

    override fun onSurfaceChanged(surface: Surface?) {
        try {
            // The message includes the wrapper's launcherId, formatted the same way as in
            // onSurfaceCreated.
            proxy.onSurfaceChanged(surface)

        } catch (e: DeadObjectException) {
            LauncherLog.logError("DeadObjectException", "onSurfaceChange :$launcherId")
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        try {
            proxy.onSurfaceDestroyed(surface)

        } catch (e: DeadObjectException) {
            // Unlike the two surface calls above, this log message carries no launcherId.
            LauncherLog.logError("DeadObjectException", "onSurfaceDestroy")
        }
    }
}
