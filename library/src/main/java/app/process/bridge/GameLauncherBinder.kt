package app.process.bridge

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import app.gameprocess.pool.UnityMultipleProcessHelper
import app.process.callback.LogListener
import app.unity.launcher.GameCallback
import app.unity.launcher.GameProxy
import app.unity.launcher.LauncherLog
import app.unity.launcher.MainDispatcher
import com.garvitor.unity3d.mul.GameServiceLauncher
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Binder calls arrive on binder threads; player input is posted to the main thread, while launcher
 * calls run on the calling thread.
 */
class GameLauncherBinder : GameProxy.Stub(), LogListener {

    /**
     * Written and read from different binder threads, so kept volatile.
     */
    @Volatile
    @JvmField
    var launcher: GameServiceLauncher? = null

    init {
        LauncherLog.logDebug("UnityGameProcess", "constructor")
    }

    /**
     * True only between a finished startRuntime and exit; input events are dropped while it is
     * false.
     */
    @JvmField
    val running: AtomicBoolean = AtomicBoolean(false)


    override fun startRuntime(param: Map<String, Any?>?, launcherId: Int, callback: GameCallback?) {
        LauncherLog.logInfo("UnityGameProcess", "call startRuntime launcher: $launcherId, lastLauncher: ${launcher?.instanceId}")
        // Exits whatever launcher the helper holds before replacing it, so one launcher runs per
        // process.
        UnityMultipleProcessHelper.instance.getLauncher()?.exit()
        launcher = GameServiceLauncher(launcherId)
        launcher?.setGameCallback(callback)
        launcher?.init(activity = null, params = param ?: emptyMap())
        UnityMultipleProcessHelper.instance.setLauncher(launcher)
        // Set last, so input is not forwarded until the new launcher is initialised and
        // registered.
        running.set(true)
    }

    override fun startGame(param: MutableMap<Any?, Any?>?) {
        LauncherLog.logInfo("UnityGameProcess", "call startGame launcher: ${launcher?.instanceId}")
        // Before startRuntime there is no launcher and this call does nothing.
        launcher?.start(activity = null, params = (param ?: emptyMap<Any?, Any?>()) as Map<String, Any?>)
    }


    /**
     * With no launcher, only the running flag is cleared.
     */
    override fun exit(launcherId: Int) {
        LauncherLog.logInfo("UnityGameProcess", "call exit launcher: $launcherId, param: ${launcher?.instanceId}")
        launcher?.exit()
        running.set(false)
    }

    /**
     * Null strings and arrays are passed on as empty values, here and in the callbacks below,
     * because the launcher takes non-null arguments.
     */
    override fun sendMessage(gameObject: String?, paramString: MutableMap<Any?, Any?>?, type: Int) {
        launcher?.sendMessage(gameObject ?: "", (paramString ?: emptyMap<Any?, Any?>()) as Map<String, Any>, type)
    }

    override fun addResource(iterator: String?) {
        launcher?.addResource(iterator ?: "")
    }

    override fun onResume() {
        LauncherLog.logInfo("UnityGameProcess", "onResume, launcherId: ${launcher?.instanceId}")
        launcher?.onResume()
    }

    override fun onPause() {
        LauncherLog.logInfo("UnityGameProcess", "onPause, launcherId: ${launcher?.instanceId}")
        launcher?.onPause()
    }

    override fun onDestroy(currentLauncher: Int) {
        LauncherLog.logInfo("UnityGameProcess", "onDestroy: $currentLauncher")
        // Only the launcher with the matching id is destroyed; a late call for a replaced launcher
        // is ignored.
        if (launcher?.instanceId == currentLauncher) {
            launcher?.onDestroy()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        LauncherLog.logInfo("UnityGameProcess", "onWindowFocusChanged, launcherId: ${launcher?.instanceId}")
        launcher?.onWindowFocusChanged(hasFocus)
    }

    override fun onRpcBroadcast(type: String?, data: ByteArray?, reqId: ByteArray?) {
        launcher?.onRpcBroadcast(type ?: "", data ?: byteArrayOf(), reqId ?: byteArrayOf())
    }

    override fun onWebSocketOpen(response: String?, socketId: Int) {
        launcher?.onWebSocketOpen(response ?: "", socketId)
    }

    override fun onWebSocketText(text: String?, socketId: Int) {
        launcher?.onWebSocketText(text ?: "", socketId)
    }

    override fun onWebSocketBinary(bytes: ByteArray?, socketId: Int) {
        launcher?.onWebSocketBinary(bytes ?: byteArrayOf(), socketId)
    }

    override fun onWebSocketFailure(error: String?, socketId: Int) {
        launcher?.onWebSocketFailure(error ?: "", socketId)
    }

    override fun onWebSocketClose(reason: String?, socketId: Int) {
        launcher?.onWebSocketClose(reason ?: "", socketId)
    }

    override fun onHttpResponse(statusCode: Int, message: String?, body: ByteArray?, requestId: Int) {
        launcher?.onHttpResponse(statusCode, message ?: "", body ?: byteArrayOf(), requestId)
    }

    override fun onHttpFailure(error: String?, requestId: Int) {
        launcher?.onHttpFailure(error ?: "", requestId)
    }

    override fun onDownloadSuccess(path: String?, fromCache: Boolean, taskId: Int) {
        launcher?.onDownloadSuccess(path ?: "", fromCache, taskId)
    }

    override fun onDownloadFailure(error: String?, taskId: Int) {
        launcher?.onDownloadFailure(error ?: "", taskId)

    }

    override fun onDownloadProgress(progress: Int, size: Long, taskId: Int) {
        launcher?.onDownloadProgress(progress, size, taskId)
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?) {
        // The flag is checked when the task runs on the main thread, so events still queued after
        // exit are dropped.
        MainDispatcher.runOnMainThread {
            if (running.get()) {
                UnityMultipleProcessHelper.instance.getUnityPlayer()?.onKeyDown(keyCode, event)
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?) {
        MainDispatcher.runOnMainThread {
            if (running.get()) {
                UnityMultipleProcessHelper.instance.getUnityPlayer()?.onKeyUp(keyCode, event)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?) {
        MainDispatcher.runOnMainThread {
            if (running.get()) {
                UnityMultipleProcessHelper.instance.getUnityPlayer()?.onTouchEvent(event)
            }
        }
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?) {
        MainDispatcher.runOnMainThread {
            if (running.get()) {
                UnityMultipleProcessHelper.instance.getUnityPlayer()?.onKeyMultiple(keyCode, repeatCount, event)
            }
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?) {
        MainDispatcher.runOnMainThread {
            if (running.get()) {
                UnityMultipleProcessHelper.instance.getUnityPlayer()?.onKeyLongPress(keyCode, event)
            }
        }
    }

    override fun onGenericMotionEvent(event: MotionEvent?) {
        MainDispatcher.runOnMainThread {
            if (running.get()) {
                UnityMultipleProcessHelper.instance.getUnityPlayer()?.onGenericMotionEvent(event)
            }
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        LauncherLog.logInfo("UnityGameProcess", "onSurfaceCreate, launcherId: ${launcher?.instanceId}")
        // The player is shown only when both the player and the surface are non-null.
        UnityMultipleProcessHelper.instance.getUnityPlayer()?.let { player -> surface?.let { player.show(it) } }
    }

    override fun onSurfaceChanged(surface: Surface?) {
        LauncherLog.logInfo("UnityGameProcess", "onSurfaceChange, launcherId: ${launcher?.instanceId}")
        UnityMultipleProcessHelper.instance.getUnityPlayer()?.let { player -> surface?.let { player.change(it) } }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        LauncherLog.logInfo("UnityGameProcess", "onSurfaceDestroy, launcherId: ${launcher?.instanceId}")
        // Hides the player whatever surface is passed, even null.
        UnityMultipleProcessHelper.instance.getUnityPlayer()?.hide()
    }

    /**
     * Crash logs reach the game through the current launcher; without one they are dropped.
     */
    override fun log(fatal: Boolean, traceLog: String, message: String) {
        launcher?.onCrashHappen(fatal, traceLog, message)
    }
}
