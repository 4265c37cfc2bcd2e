/*
 * Installs itself as the process-wide default uncaught-exception handler when constructed, keeping
 * whichever handler was there before. Each crash is logged and checked against CrashProtectRules.
 * A protected crash is swallowed, and on the main thread the looper is restarted so the app keeps
 * running. Any other crash goes to reporter and then to the previous handler.
 */
package app.process.callback

import android.os.Looper
import android.os.Process
import android.text.TextUtils
import android.util.Log
import app.unity.launcher.LauncherLog

class GameProcessCrashHandler {

    /**
     * Declared before the init block, so it captures the handler in place before this one replaces
     * it.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    var reporter: LogListener? = null

    init {
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> handleUncaught(thread, e) }
    }

    private fun handleUncaught(thread: Thread, e: Throwable) {
        LauncherLog.logErrorWithCause("GameProcessCrashHandler", "CrashHappen pid:" + Process.myPid() + " threadId = " + thread.id, e)
        val isMainThread = thread == Looper.getMainLooper().thread
        // Rules see the unwrapped cause, while reporter and the previous handler still get the
        // original throwable.
        if (CrashProtectRules.instance.shouldProtect(isMainThread, unwrapError(e))) {
            if (isMainThread)
                // The crash ended the main thread's Looper.loop, so it is entered again to keep
                // dispatching messages; other threads simply end.
                loopSafely()
            return
        }
        val stackTraceString = Log.getStackTraceString(e)
        reporter?.log(isNativeTombstone(stackTraceString), stackTraceString, e.message ?: "")
        defaultHandler?.uncaughtException(thread, e)
    }

    private fun unwrapError(e: Throwable): Throwable {
        if (e is Error) {
            val message = e.message
            if (message == null || TextUtils.isEmpty(message)) {
                return e
            }
            // Unity-wrapped fatal exception: use the original cause
            if (message.contains("Unity version") && message.contains("FATAL EXCEPTION [")) {
                return e.cause ?: e
            }
        }
        return e
    }

    private fun loopSafely() {
        try {
            Looper.loop()
        } catch (e: Throwable) {
            LauncherLog.logErrorWithCause("CrashProtecter", "looper catch", e)
            // Throwables escaping the restarted loop land here rather than in handleUncaught, so
            // they are checked again here.
            if (CrashProtectRules.instance.shouldProtect(true, e))
                loopSafely()
            else
                (defaultHandler ?: throw e).uncaughtException(Looper.getMainLooper().thread, e)
        }
    }

    private fun isNativeTombstone(message: String): Boolean {
        return message.contains("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***")
    }
}
