/*
 * Forwards binder calls to one GameServiceLauncher held in launcher, which startRuntime replaces
 * and also registers with the shared UnityMultipleProcessHelper. Lifecycle, message, network and
 * download calls go straight to that launcher, with null strings, maps and byte arrays swapped for
 * empty ones, and do nothing while it is null. Input events are posted to the main thread and
 * reach the helper's Unity player only while running is set. startRuntime sets running and exit
 * clears it. Surface calls go to the same player directly, and crash reports arrive through the
 * LogListener log method.
 */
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

class GameLauncherBinder : GameProxy.Stub(), LogListener {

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


    /**
     * The order matters. The helper's previous launcher is exited first. Then the new one is
     * created for launcherId, given the callback and initialised with no activity and the params,
     * or an empty map if they are null. Only after that is it registered with the helper and
     * running set, so input events reach the player only once init has returned.
     */
    override fun startRuntime(param: Map<String, Any?>?, launcherId: Int, callback: GameCallback?) {
        LauncherLog.logInfo("UnityGameProcess", "call startRuntime launcher: $launcherId, lastLauncher: ${launcher?.instanceId}")
        UnityMultipleProcessHelper.instance.getLauncher()?.exit()
        launcher = GameServiceLauncher(launcherId)
        launcher?.setGameCallback(callback)
        launcher?.init(activity = null, params = param ?: emptyMap())
        UnityMultipleProcessHelper.instance.setLauncher(launcher)
        running.set(true)
    }

    override fun startGame(map: MutableMap<Any?, Any?>?) {
        LauncherLog.logInfo("UnityGameProcess", "call startGame launcher: ${launcher?.instanceId}")
        // Before startRuntime there is no launcher and this call does nothing.
        launcher?.start(activity = null, params = (map ?: emptyMap<Any?, Any?>()) as Map<String, Any?>)
    }


    /**
     * launcherId is only logged, and exit always acts on the current launcher. That launcher stays
     * in the field, so later forwarded calls still reach it. Input events are dropped from here
     * on, because running is cleared.
     */
    override fun exit(launcherId: Int) {
        LauncherLog.logInfo("UnityGameProcess", "call exit launcher: $launcherId, param: ${launcher?.instanceId}")
        launcher?.exit()
        running.set(false)
    }

    override fun sendMessage(action: String?, extra: MutableMap<Any?, Any?>?, tag: Int) {
        // A null action becomes an empty string and a null extra an empty map. tag is passed
        // unchanged.
        launcher?.sendMessage(action ?: "", (extra ?: emptyMap<Any?, Any?>()) as Map<String, Any>, tag)
    }

    override fun addResource(resPath: String?) {
        launcher?.addResource(resPath ?: "")
    }

    override fun onResume() {
        LauncherLog.logInfo("UnityGameProcess", "onResume, launcherId: ${launcher?.instanceId}")
        launcher?.onResume()
    }

    override fun onPause() {
        LauncherLog.logInfo("UnityGameProcess", "onPause, launcherId: ${launcher?.instanceId}")
        launcher?.onPause()
    }

    /**
     * Unlike exit, this acts only when launcherId matches the current launcher's instanceId, so a
     * late destroy meant for a replaced launcher does nothing. For example, after startRuntime
     * with 2, onDestroy(1) is ignored. It never changes running.
     */
    override fun onDestroy(launcherId: Int) {
        LauncherLog.logInfo("UnityGameProcess", "onDestroy: $launcherId")
        if (launcher?.instanceId == launcherId) {
            launcher?.onDestroy()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        LauncherLog.logInfo("UnityGameProcess", "onWindowFocusChanged, launcherId: ${launcher?.instanceId}")
        launcher?.onWindowFocusChanged(hasFocus)
    }

    /**
     * This and the network and download callbacks below pass reference and the numeric values
     * unchanged and swap null text or bytes for empty values.
     */
    override fun onRpcBroadcast(context: String?, header: ByteArray?, body: ByteArray?) {
        launcher?.onRpcBroadcast(context ?: "", header ?: byteArrayOf(), body ?: byteArrayOf())
    }

    override fun onWebSocketOpen(protocol: String?, reference: Int) {
        launcher?.onWebSocketOpen(protocol ?: "", reference)
    }

    override fun onWebSocketText(msg: String?, reference: Int) {
        launcher?.onWebSocketText(msg ?: "", reference)
    }

    override fun onWebSocketBinary(msg: ByteArray?, reference: Int) {
        launcher?.onWebSocketBinary(msg ?: byteArrayOf(), reference)
    }

    override fun onWebSocketFailure(msg: String?, reference: Int) {
        launcher?.onWebSocketFailure(msg ?: "", reference)
    }

    override fun onWebSocketClose(msg: String?, reference: Int) {
        launcher?.onWebSocketClose(msg ?: "", reference)
    }

    override fun onHttpResponse(code: Int, header: String?, body: ByteArray?, reference: Int) {
        launcher?.onHttpResponse(code, header ?: "", body ?: byteArrayOf(), reference)
    }

    override fun onHttpFailure(msg: String?, reference: Int) {
        launcher?.onHttpFailure(msg ?: "", reference)
    }

    override fun onDownloadSuccess(path: String?, fromCache: Boolean, reference: Int) {
        launcher?.onDownloadSuccess(path ?: "", fromCache, reference)
    }

    override fun onDownloadFailure(msg: String?, reference: Int) {
        launcher?.onDownloadFailure(msg ?: "", reference)

    }

    override fun onDownloadProgress(progress: Int, total: Long, reference: Int) {
        launcher?.onDownloadProgress(progress, total, reference)
    }


    override fun onKeyDown(code: Int, event: KeyEvent?) {
        // The flag is checked when the task runs on the main thread, so events still queued after
        // exit are dropped.
        MainDispatcher.runOnMainThread {
            if (running.get()) {
                UnityMultipleProcessHelper.instance.getUnityPlayer()?.onKeyDown(code, event)
            }
        }
    }

    /**
     * Same pattern as onKeyDown: the flag is read on the main thread, and a missing player also
     * drops the event.
     */
    override fun onKeyUp(code: Int, event: KeyEvent?) {
        MainDispatcher.runOnMainThread {
            if (running.get()) {
                UnityMultipleProcessHelper.instance.getUnityPlayer()?.onKeyUp(code, event)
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

    override fun onGenericMotionEvent(motionEvent: MotionEvent?) {
        MainDispatcher.runOnMainThread {
            if (running.get()) {
                UnityMultipleProcessHelper.instance.getUnityPlayer()?.onGenericMotionEvent(motionEvent)
            }
        }
    }

    /**
     * Surface calls skip the running flag and run on the calling thread. A null surface or a
     * missing player leaves them doing nothing.
     */
    override fun onSurfaceCreated(surface: Surface?) {
        LauncherLog.logInfo("UnityGameProcess", "onSurfaceCreate, launcherId: ${launcher?.instanceId}")
        UnityMultipleProcessHelper.instance.getUnityPlayer()?.let { player -> surface?.let { player.show(it) } }
    }

    override fun onSurfaceChanged(surface: Surface?) {
        LauncherLog.logInfo("UnityGameProcess", "onSurfaceChange, launcherId: ${launcher?.instanceId}")
        UnityMultipleProcessHelper.instance.getUnityPlayer()?.let { player -> surface?.let { player.change(it) } }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        LauncherLog.logInfo("UnityGameProcess", "onSurfaceDestroy, launcherId: ${launcher?.instanceId}")
        // Hides the player whatever surface is passed, even a null one.
        UnityMultipleProcessHelper.instance.getUnityPlayer()?.hide()
    }

    /**
     * The service sets this binder as its crash handler's reporter, so crash details go to the
     * current launcher's onCrashHappen. Before the first startRuntime they are dropped.
     */
    override fun log(isNativeCrash: Boolean, traceLog: String, message: String) {
        launcher?.onCrashHappen(isNativeCrash, traceLog, message)
    }
}
