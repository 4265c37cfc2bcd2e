/*
 * Bridges a host's game-process calls to a GameServiceLauncher and to the shared Unity player.
 * Most entry points only post work to the main thread, so launcher and player calls run there in
 * posting order. launchGame's exit, startGame, exitGame's exit and reportCrash instead act at once
 * on the calling thread. launchGame must come first: its posted startRuntime creates the launcher
 * and marks the runtime started, and until then launcher-bound calls do nothing. Two atomic flags
 * gate the surface callbacks so that each show of the player is matched by at most one hide.
 */
package app.unity.process

import app.common.GameCallback
import app.common.Logger
import app.common.MainThreadExecutor
import app.common.base.GameProcessBase
import app.unity.UnityPlayerHolder
import app.unity.game.GameProcessCallback
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import com.garvitor.mul.GameServiceLauncher
import java.util.concurrent.atomic.AtomicBoolean

class UnityGameProcess : GameProcessBase(), GameProcessCallback {

    /**
     * Written only on the main thread by startRuntime but read directly on caller threads by
     * several entry points, hence volatile; it stays set after exit or destroy.
     */
    @Volatile
    var gameLauncher: GameServiceLauncher? = null

    /**
     * Set by startRuntime and cleared first thing in exitGame; the surface callbacks show, change
     * or hide the player only while it is true.
     */
    val runtimeStarted = AtomicBoolean(false)
    /**
     * True between a show and its hide; the compare-and-set swaps pair each show with at most one
     * hide.
     */
    val playerShown = AtomicBoolean(false)

    override fun launchGame(map: Map<Any, Any>?, instanceId: Int, gameCallback: GameCallback?) {
        // Any previous launcher is exited right away on this thread, before the posted
        // startRuntime replaces it.
        gameLauncher?.exit()
        MainThreadExecutor.post { startRuntime(instanceId, gameCallback, map) }
    }

    override fun startGame(init: Map<Any, Any>?) {
        Logger.log(TAG, "onStartGame")
        // Runs on the caller's thread rather than being posted, so it reaches whichever launcher
        // is set at that moment and does nothing while none is; a null map is sent as an empty
        // one.
        gameLauncher?.start(null, (init ?: emptyMap<Any?, Any?>()) as Map<String, Any>)
    }

    override fun exitGame(instanceId: Int) {
        // Cleared before anything else, so surface callbacks that run on the main thread after
        // this point no longer show or change the player.
        runtimeStarted.set(false)
        Logger.log(TAG, "onExit")
        gameLauncher?.exit()
        // The hide is posted and checked against the current launcher's instanceId, so an exit for
        // any other instance leaves the player shown.
        MainThreadExecutor.post { hidePlayerIfInstance(instanceId) }
    }

    override fun sendMessage(name: String?, data: Map<Any, Any>?, tag: Int) {
        MainThreadExecutor.post { sendGameMessage(name, data, tag) }
    }

    override fun addResource(resource: String?) {
        MainThreadExecutor.post { addGameResource(resource) }
    }

    override fun onResume() {
        MainThreadExecutor.post { resumeGame() }
    }

    override fun onPause() {
        MainThreadExecutor.post { pauseGame() }
    }

    override fun destroyInstance(instanceId: Int) {
        MainThreadExecutor.post { destroyIfInstance(instanceId) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        MainThreadExecutor.post { applyWindowFocus(hasFocus) }
    }

    override fun onRpcBroadcast(label: String?, headers: ByteArray?, content: ByteArray?) {
        MainThreadExecutor.post { broadcastRpc(label, headers, content) }
    }

    override fun onWebSocketOpen(requestId: String?, code: Int) {
        MainThreadExecutor.post { webSocketOpen(requestId, code) }
    }

    override fun onWebSocketText(requestId: String?, content: Int) {
        MainThreadExecutor.post { webSocketText(requestId, content) }
    }

    override fun onWebSocketBinary(requestId: ByteArray?, code: Int) {
        MainThreadExecutor.post { webSocketBinary(requestId, code) }
    }

    override fun onWebSocketFailure(requestId: String?, code: Int) {
        MainThreadExecutor.post { webSocketFailure(requestId, code) }
    }

    override fun onWebSocketClose(requestId: String?, code: Int) {
        MainThreadExecutor.post { webSocketClose(requestId, code) }
    }

    override fun onHttpResponse(bodyId: Int, requestId: String?, headers: ByteArray?, code: Int) {
        MainThreadExecutor.post { httpResponse(bodyId, requestId, headers, code) }
    }

    override fun onHttpFailure(requestId: String?, code: Int) {
        MainThreadExecutor.post { httpFailure(requestId, code) }
    }

    override fun onDownloadSuccess(path: String?, hash: Boolean, code: Int) {
        MainThreadExecutor.post { downloadSuccess(path, hash, code) }
    }

    override fun onDownloadFailure(path: String?, code: Int) {
        MainThreadExecutor.post { downloadFailure(path, code) }
    }

    override fun onDownloadProgress(downloadId: Int, total: Long, progress: Int) {
        MainThreadExecutor.post { downloadProgress(downloadId, total, progress) }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?) {
        MainThreadExecutor.post { dispatchKeyDown(keyCode, event) }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?) {
        MainThreadExecutor.post { dispatchKeyUp(keyCode, event) }
    }

    override fun touchEvent(motionEvent: MotionEvent?) {
        MainThreadExecutor.post { dispatchTouch(motionEvent) }
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?) {
        MainThreadExecutor.post { dispatchKeyMultiple(keyCode, repeatCount, event) }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?) {
        MainThreadExecutor.post { dispatchKeyLongPress(keyCode, event) }
    }

    override fun genericMotionEvent(motionEvent: MotionEvent?) {
        MainThreadExecutor.post { dispatchGenericMotion(motionEvent) }
    }

    override fun surfaceCreated(surface: Surface?) {
        MainThreadExecutor.post { onSurfaceCreated(surface) }
    }

    override fun surfaceChanged(surface: Surface?) {
        MainThreadExecutor.post { onSurfaceChanged(surface) }
    }

    override fun surfaceDestroyed(surface: Surface?) {
        MainThreadExecutor.post { onSurfaceDestroyed() }
    }

    override fun reportCrash(fatal: Boolean, traceLog: String, message: String) {
        // Forwarded at once on the calling thread instead of being posted, so it is not queued
        // behind pending main-thread work.
        gameLauncher?.onCrashHappen(fatal, traceLog, message)
    }

    fun hidePlayer(quitCurrentActivity: Boolean) {
        // Does nothing when quitCurrentActivity is false; otherwise it hides only if the player is
        // marked shown. Example: surface created (shown becomes true), surface destroyed (hide,
        // shown becomes false), destroyed again (compare-and-set fails, no-op).
        if (quitCurrentActivity && playerShown.compareAndSet(true, false)) {
            Logger.log(TAG, "disable player")
            UnityPlayerHolder.getPlayer()?.hide()
        }
    }

    private fun startRuntime(instanceId: Int, cb: GameCallback?, init: Map<Any, Any>?) {
        Logger.log(TAG, "onStartRuntime")
        // Runs on the main thread, so surface callbacks posted after this see the flag and the new
        // launcher together.
        runtimeStarted.set(true)
        gameLauncher = GameServiceLauncher(instanceId).also {
            it.setGameCallback(cb)
            // The callback is attached before init runs; a null map becomes an empty one.
            it.init(null, (init ?: emptyMap<Any?, Any?>()) as Map<String, Any>)
        }
    }

    private fun hidePlayerIfInstance(instanceId: Int) {
        // With no launcher the comparison is against null and is false, so nothing is hidden.
        if (gameLauncher?.instanceId == instanceId) hidePlayer(true)
    }

    private fun sendGameMessage(name: String?, data: Map<Any, Any>?, tag: Int) {
        gameLauncher?.sendMessage(name ?: "", (data ?: emptyMap<Any?, Any?>()) as Map<String, Any>, tag)
    }

    private fun addGameResource(resource: String?) {
        gameLauncher?.addResource(resource ?: "")
    }

    private fun resumeGame() {
        Logger.log(TAG, "onResume")
        gameLauncher?.onResume()
    }

    private fun pauseGame() {
        Logger.log(TAG, "onPause")
        gameLauncher?.onPause()
    }

    private fun destroyIfInstance(instanceId: Int) {
        // Ids of other instances are ignored; after onDestroy the launcher reference and both
        // flags are left unchanged.
        if (gameLauncher?.instanceId == instanceId) gameLauncher?.onDestroy()
    }

    private fun applyWindowFocus(focused: Boolean) {
        gameLauncher?.onWindowFocusChanged(focused)
    }

    /**
     * Like the other forwarders here, null strings and arrays become empty ones before reaching
     * the launcher, and nothing happens while no launcher exists.
     */
    private fun broadcastRpc(label: String?, headers: ByteArray?, content: ByteArray?) {
        gameLauncher?.onRpcBroadcast(
            label ?: "",
            headers ?: ByteArray(0),
            content ?: ByteArray(0)
        )
    }

    private fun webSocketOpen(key: String?, which: Int) {
        gameLauncher?.onWebSocketOpen(key ?: "", which)
    }

    private fun webSocketText(key: String?, which: Int) {
        gameLauncher?.onWebSocketText(key ?: "", which)
    }

    private fun webSocketBinary(key: ByteArray?, which: Int) {
        gameLauncher?.onWebSocketBinary(key ?: ByteArray(0), which)
    }

    private fun webSocketFailure(key: String?, which: Int) {
        gameLauncher?.onWebSocketFailure(key ?: "", which)
    }

    private fun webSocketClose(key: String?, which: Int) {
        gameLauncher?.onWebSocketClose(key ?: "", which)
    }

    private fun httpResponse(code: Int, key: String?, headers: ByteArray?, which: Int) {
        gameLauncher?.onHttpResponse(code, key ?: "", headers ?: ByteArray(0), which)
    }

    private fun httpFailure(key: String?, which: Int) {
        gameLauncher?.onHttpFailure(key ?: "", which)
    }

    private fun downloadSuccess(path: String?, hash: Boolean, which: Int) {
        gameLauncher?.onDownloadSuccess(path ?: "", hash, which)
    }

    private fun downloadFailure(path: String?, which: Int) {
        gameLauncher?.onDownloadFailure(path ?: "", which)
    }

    private fun downloadProgress(downloadId: Int, total: Long, progress: Int) {
        gameLauncher?.onDownloadProgress(downloadId, total, progress)
    }

    private fun dispatchKeyDown(keyCode: Int, event: KeyEvent?) {
        // Input goes straight to the player from UnityPlayerHolder whether or not a launcher
        // exists; with no player the event is dropped.
        UnityPlayerHolder.getPlayer()?.onKeyDown(keyCode, event)
    }

    private fun dispatchKeyUp(keyCode: Int, event: KeyEvent?) {
        UnityPlayerHolder.getPlayer()?.onKeyUp(keyCode, event)
    }

    private fun dispatchTouch(motionEvent: MotionEvent?) {
        UnityPlayerHolder.getPlayer()?.onTouchEvent(motionEvent)
    }

    private fun dispatchKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?) {
        UnityPlayerHolder.getPlayer()?.onKeyMultiple(keyCode, repeatCount, event)
    }

    private fun dispatchKeyLongPress(keyCode: Int, event: KeyEvent?) {
        UnityPlayerHolder.getPlayer()?.onKeyLongPress(keyCode, event)
    }

    private fun dispatchGenericMotion(motionEvent: MotionEvent?) {
        UnityPlayerHolder.getPlayer()?.onGenericMotionEvent(motionEvent)
    }

    /**
     * Example: after launch, two surface creations in a row: the first flips playerShown from
     * false to true and shows the player with that surface; the second fails the compare-and-set
     * and does nothing.
     */
    private fun onSurfaceCreated(surface: Surface?) {
        Logger.log(TAG, "onSurfaceCreate")
        // Show the player only once per runtime, and only after the runtime has started.
        if (runtimeStarted.get() && playerShown.compareAndSet(false, true)) {
            Logger.log(TAG, "able player")
            UnityPlayerHolder.getPlayer()?.show(surface)
        }
    }

    private fun onSurfaceChanged(surface: Surface?) {
        Logger.log(TAG, "onSurfaceChange")
        // A change that arrives before the first show, or after a hide, is dropped.
        if (runtimeStarted.get() && playerShown.get()) {
            UnityPlayerHolder.getPlayer()?.change(surface)
        }
    }

    private fun onSurfaceDestroyed() {
        Logger.log(TAG, "onSurfaceDestroy")
        // Passing runtimeStarted means that once exitGame has cleared the flag, a destroyed
        // surface does not hide the player; exitGame's own posted hide covers that case for the
        // current instance.
        hidePlayer(runtimeStarted.get())
    }

    companion object {
        private const val TAG = "UnityGameProcess"
    }
}
