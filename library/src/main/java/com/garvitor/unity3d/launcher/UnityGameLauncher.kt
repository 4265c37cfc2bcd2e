/*
 * Embeds a Unity player as a game launcher and forwards host events to the game script as JSON
 * calls. All launchers share the one player held by UnityPlayBridge. init wraps the work in a
 * GameStartAction. That action detaches the player from any old parent, configures and attaches
 * the view on a later UI pass, and then sends the runtime start from a worker. start later sends
 * the start-game call, and the stage observer hides the shared view when a launcher drops to stage
 * 0 and no other launcher is active.
 */
package com.garvitor.unity3d.launcher

import android.app.Activity
import android.graphics.PixelFormat
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import app.unity.launcher.LauncherLog
import app.unity.launcher.MainDispatcher
import app.unity.launcher.StageChangeListener
import app.surface.FakeUnityActivity
import app.surface.SurfaceUnityPlayer
import com.garvitor.unity3d.GameConstants
import com.garvitor.unity3d.UnityLauncherManager
import com.garvitor.unity3d.UnityPlayBridge
import com.garvitor.unity3d.toUnityJson
import com.unity3d.player.AbsUnityPlayer
import com.unity3d.player.IUnityPlayerLifecycleEvents

open class UnityGameLauncher : AbsUnityGameLauncher(), IUnityPlayerLifecycleEvents,
    StageChangeListener {
    companion object {
        /**
         * A stateless singleton, so onLowMemory hands the same object over on every call; it does
         * nothing when the bridge has no player.
         */
        private object LowMemoryAction : () -> Unit {
            override fun invoke() {
                UnityPlayBridge.getUnityPlayer()?.lowMemory()
            }
        }

        /**
         * Holds what the deferred init needs; init passes it to runIfStage instead of doing the
         * work inline.
         */
        private class GameStartAction(
            private val params: Map<String, Any?>,
            private val launcher: UnityGameLauncher,
            private val activity: Activity,
        ) : () -> Unit {
            override fun invoke() {
                prepareLaunch()
            }

            private fun prepareLaunch() {
                // Only a Boolean true turns statistics on; a string "true", false or a missing key
                // leaves them off.
                if (params[GameConstants.CONF_KEY_PREF_STATISTIC] == true) {
                    launcher.createPerfStatistic()
                }
                // An absent or null name is stored as an empty string, never null.
                launcher.gameName = params[GameConstants.CONF_KEY_NAME]?.toString() ?: ""

                val player = UnityPlayBridge.getUnityPlayer()
                // The view is attached and the runtime started only inside this branch, so any
                // other player type leaves init with no attach and no start call.
                if (player is SurfaceUnityPlayer) {
                    player.disableShowView()

                    // 需要手动移除旧的player
                    try {
                        // A View may have only one parent, and the shared player can still sit in
                        // the container of an earlier launch. If the removal throws, the error is
                        // only logged and attaching still goes ahead.
                        val parent = player.parent
                        if (parent is ViewGroup) {
                            launcher.log(Log.INFO, "init, remove last parent")
                            parent.removeView(player)
                        }
                    } catch (e: Exception) {
                        LauncherLog.logErrorWithCause(TAG, "remove last parent error", e)
                    }

                    // Posting defers the attach to a later pass of the player's UI queue, after
                    // the removal above has taken effect.
                    player.post { attachPlayer(launcher, activity, params, player) }
                }
            }

            companion object {
                private fun attachPlayer(
                    launcher: UnityGameLauncher,
                    activity: Activity,
                    params: Map<String, Any?>,
                    player: AbsUnityPlayer,
                ) {
                    // The surface type and flags are set before the view state is registered and
                    // before the runtime is told to start.
                    launcher.initGameView(params)
                    launcher.registerGameViewState(player)

                    // The script call is moved off the UI thread, so it runs after the attach has
                    // returned.
                    MainDispatcher.postToWorker {
                        runStartRuntime(launcher, params)
                    }
                }

                private fun runStartRuntime(launcher: UnityGameLauncher, params: Map<String, Any?>) {
                    try {
                        // The params are merged into the shared pendingJson. A failure here is
                        // only logged, and no init-failure callback reaches the host.
                        UnityPlayBridge.callScript(
                            launcher.getJSON(
                                METHOD_START_RUNTIME,
                                params.toUnityJson(launcher.pendingJson),
                            ),
                        )
                    } catch (e: Exception) {
                        LauncherLog.logErrorWithCause(TAG, "call init fail", e)
                    }
                }
            }
        }

        /**
         * Runs on the caller's thread; onCleanup is what moves it to a worker.
         */
        fun sendExitGame(instance: UnityGameLauncher) {
            UnityPlayBridge.callScript(instance.getJSON(METHOD_EXIT_GAME))
        }
    }

    /**
     * Observing its own stages is what lets onStageChange hide the view when this launcher leaves.
     */
    init {
        addGameStageObserver(this)
    }

    override fun onStageChange(stage: Int) {
        when (stage) {
            // Another launcher counts as running when its stage shares a bit with 0xb6. For
            // example, if B is at stage 4 (4 and 0xb6 = 4), the view stays. If B is at stage 1 (1
            // and 0xb6 = 0), the view is hidden. This launcher is skipped by comparing instanceId.
            0 -> {
                val cancelInstanceId = instanceId
                val hasOtherGame = UnityLauncherManager.mLaunchers.any { instance ->
                    instance.instanceId != cancelInstanceId
                        && (instance.stage.get() and 0xb6) != 0
                }
                val player = UnityPlayBridge.getUnityPlayer()
                if (!hasOtherGame && player is SurfaceUnityPlayer) {
                    player.disableShowView()
                }
            }

            else -> {
                // do nothing
            }
        }
    }

    override fun onCleanup() {
        MainDispatcher.postToWorker {
            sendExitGame(this)
        }
    }

    override fun init(activity: Activity?, params: Map<String, Any?>) {
        if (activity == null) {
            getCallback()?.onInitFailure(GameConstants.ERROR_ACTIVITY_NULL, "activity is null")
            return
        }

        // The player is created once for the whole bridge. The FakeUnityActivity wrapper is tried
        // first, and any Throwable, errors included, falls back to the plain activity.
        if (!UnityPlayBridge.isPlayerInit()) {
            try {
                UnityPlayBridge.init(FakeUnityActivity(activity), true)
            } catch (e: Throwable) {
                UnityPlayBridge.init(activity, true)
            }
        }

        runIfStage(
            1,
            2,
            false,
            GameStartAction(params, this, activity),
        )
    }

    override fun start(activity: Activity?, params: Map<String, Any?>) {
        if (activity == null) {
            getCallback()?.onStartFailure(GameConstants.ERROR_ACTIVITY_NULL, "activity is null")
            return
        }

        // Unlike init, this action is asked to run on the worker, so the script call never blocks
        // the UI thread here.
        runIfStage(
            4,
            16,
            runOnWorker = true,
        ) {
            // Uses the same shared pendingJson as the other calls, with params merged in.
            UnityPlayBridge.callScript(getJSON(METHOD_START_GAME, params.toUnityJson(pendingJson)))
        }
    }

    /**
     * Returns the shared player rather than a per-launcher view, so every launcher returns the
     * same object.
     */
    override fun getView(): View? {
        return UnityPlayBridge.getUnityPlayer()
    }

    override fun getSurface(): View? {
        return UnityPlayBridge.getUnityPlayer()?.getSurface()
    }

    override fun sendMessage(action: String, extra: Map<String, Any?>, tag: Int) {
        // The fields are written into the shared pendingJson before getJSON reads it, so the puts
        // must come before the call. extra is built on extraJson and nested under the body key.
        runWhenAvailable {
            pendingJson.put(BUSINESS_TYPE, action)
            pendingJson.put("tag", tag)
            pendingJson.put(BUSINESS_BODY, extra.toUnityJson(extraJson))
            UnityPlayBridge.callScript(getJSON(METHOD_BUSINESS, pendingJson))
        }
    }

    override fun addResource(path: String) {
        runWhenAvailable {
            // Only the resource path is added before the call.
            pendingJson.put("resPath", path)
            UnityPlayBridge.callScript(getJSON("addResource", pendingJson))
        }
    }

    override fun onResume() {
        super.onResume()
        // Resume comes before focus is gained, and onPause does the reverse (focus lost, then
        // pause), so the two stay mirrored.
        runIfStage(
            0xb6,
            null,
            false,
        ) {
            log(Log.INFO, "onResume")
            UnityPlayBridge.getUnityPlayer()?.resume()
            UnityPlayBridge.getUnityPlayer()?.windowFocusChanged(true)
        }
    }

    override fun onPause() {
        super.onPause()
        runIfStage(
            0xb6,
            null,
            false,
        ) {
            log(Log.INFO, "onPause")
            UnityPlayBridge.getUnityPlayer()?.windowFocusChanged(false)
            UnityPlayBridge.getUnityPlayer()?.pause()
        }
    }

    override fun onDestroy() {
        // The exit result goes to the host first. onCleanup then posts the script exit to a
        // worker, so that call lands after this returns.
        runIfStage(
            54,
            128,
            false,
        ) {
            onExitResult(errorCode, errorReason)
            onCleanup()
        }
    }

    /**
     * Focus is forwarded without a pause or resume, unlike onResume and onPause.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        runWhenAvailable {
            log(Log.INFO, "onWindowFocusChanged: $hasFocus")
            UnityPlayBridge.getUnityPlayer()?.windowFocusChanged(hasFocus)
        }
    }

    override fun onRpcBroadcast(context: String, header: ByteArray, body: ByteArray) {
        runWhenAvailable {
            // Header and body bytes are decoded as UTF-8; malformed sequences become U+FFFD
            // instead of throwing.
            pendingJson.put("context", context)
            pendingJson.put("header", String(header, Charsets.UTF_8))
            pendingJson.put("body", String(body, Charsets.UTF_8))
            UnityPlayBridge.callScript(getJSON("onRpcBroadcast", pendingJson))
        }
    }

    override fun onWebSocketOpen(protocol: String?, tag: Int) {
        runWhenAvailable {
            pendingJson.put("tag", tag)
            // The protocol may be null and is passed to put unchanged.
            pendingJson.put("protocol", protocol)
            UnityPlayBridge.callScript(getJSON("onWebSocketOpen", pendingJson))
        }
    }

    override fun onWebSocketText(text: String, tag: Int) {
        runWhenAvailable {
            pendingJson.put("tag", tag)
            // The text is sent as is, under the same tag key the other socket events use.
            pendingJson.put("text", text)
            UnityPlayBridge.callScript(getJSON("onWebSocketText", pendingJson))
        }
    }

    override fun onWebSocketBinary(binary: ByteArray, tag: Int) {
        runWhenAvailable {
            pendingJson.put("tag", tag)
            // Decoded as UTF-8 text, like the other byte bodies.
            pendingJson.put("binary", String(binary, Charsets.UTF_8))
            UnityPlayBridge.callScript(getJSON("onWebSocketBinary", pendingJson))
        }
    }

    override fun onWebSocketFailure(error: String?, tag: Int) {
        runWhenAvailable {
            pendingJson.put("tag", tag)
            // A null error is passed to put unchanged, as in the other failure callbacks.
            pendingJson.put("error", error)
            UnityPlayBridge.callScript(getJSON("onWebSocketFailure", pendingJson))
        }
    }

    override fun onWebSocketClose(reason: String?, tag: Int) {
        runWhenAvailable {
            pendingJson.put("tag", tag)
            pendingJson.put("reason", reason)
            UnityPlayBridge.callScript(getJSON("onWebSocketClose", pendingJson))
        }
    }

    override fun onHttpResponse(status: Int, header: String?, body: ByteArray, tag: Int) {
        runWhenAvailable {
            pendingJson.put("tag", tag)
            // The status and header go in as given, and only the body bytes are decoded as UTF-8.
            pendingJson.put("status", status)
            pendingJson.put("header", header)
            pendingJson.put("body", String(body, Charsets.UTF_8))
            UnityPlayBridge.callScript(getJSON("onHttpResponse", pendingJson))
        }
    }

    override fun onHttpFailure(reason: String?, tag: Int) {
        runWhenAvailable {
            pendingJson.put("tag", tag)
            pendingJson.put("reason", reason)
            UnityPlayBridge.callScript(getJSON("onHttpFailure", pendingJson))
        }
    }

    /**
     * The cache flag travels under the snake_case key from_cache, while the other keys are single
     * words.
     */
    override fun onDownloadSuccess(path: String, fromCache: Boolean, tag: Int) {
        runWhenAvailable {
            pendingJson.put("tag", tag)
            pendingJson.put("path", path)
            pendingJson.put("from_cache", fromCache)
            UnityPlayBridge.callScript(getJSON("onDownloadSuccess", pendingJson))
        }
    }

    override fun onDownloadFailure(reason: String?, tag: Int) {
        runWhenAvailable {
            pendingJson.put("tag", tag)
            pendingJson.put("reason", reason)
            UnityPlayBridge.callScript(getJSON("onDownloadFailure", pendingJson))
        }
    }

    override fun onDownloadProgress(download: Int, total: Long, tag: Int) {
        runWhenAvailable {
            pendingJson.put("tag", tag)
            // The downloaded count is an Int while the total is a Long, so both go into the JSON
            // with their own widths.
            pendingJson.put("download", download)
            pendingJson.put("total", total)
            UnityPlayBridge.callScript(getJSON("onDownloadProgress", pendingJson))
        }
    }

    override fun onLowMemory() {
        // Runs only when runWhenAvailable allows, like the network forwards.
        runWhenAvailable(LowMemoryAction)
    }

    /**
     * Both unload and quit detach this launcher from the player's lifecycle events.
     */
    override fun onUnityPlayerUnloaded() {
        log(Log.INFO, "onUnityPlayerUnloaded")
        UnityPlayBridge.getUnityPlayer()?.removePlayerLifecycleEvent(this)
    }

    override fun onUnityPlayerQuitted() {
        log(Log.INFO, "onUnityPlayerQuitted")
        UnityPlayBridge.getUnityPlayer()?.removePlayerLifecycleEvent(this)
    }

    /**
     * A missing or non-Boolean texture flag means false. A missing transparency flag leaves the
     * surface format untouched.
     */
    private fun initGameView(params: Map<String, Any?>) {
        UnityPlayBridge.getUnityPlayer()?.let { player ->
            val useTextureView = params[GameConstants.CONF_KEY_USE_TEXTURE] as? Boolean
            if (player is SurfaceUnityPlayer)
                player.updateShowView(useTextureView ?: false)

            val transparent = params[GameConstants.CONF_KEY_TRANSPARENT] as? Boolean
            log(Log.INFO, "init, set transparent: $transparent")
            if (transparent != null) {
                // Only SurfaceView and TextureView surfaces are styled; other view types are
                // skipped.
                when (val surface = player.getSurface()) {
                    is SurfaceView -> {
                        if (transparent) surface.holder.setFormat(PixelFormat.TRANSPARENT) else surface.holder.setFormat(
                            PixelFormat.OPAQUE,
                        )
                    }

                    is TextureView -> {
                        surface.isOpaque = !transparent
                    }
                }
            }

            // The surface is fetched again after updateShowView, which may have swapped the view
            // type. If both flags are true, on-top wins and overlay is not applied.
            val surface = player.getSurface()
            if (surface is SurfaceView) {
                val svZOrderOnTop = params[GameConstants.CONF_KEY_SV_ORDERZ_TOP] as? Boolean ?: false
                val svZOrderOverlay = params[GameConstants.CONF_KEY_SV_ORDERZ_OVERLAY] as? Boolean ?: false

                if (svZOrderOnTop) {
                    surface.setZOrderOnTop(true)
                } else if (svZOrderOverlay) {
                    surface.setZOrderMediaOverlay(true)
                } else {
                    // 如果之前设了zOrder，第二次开始复用时，需要设置回去
                    surface.setZOrderOnTop(false)
                    surface.setZOrderMediaOverlay(false)
                }
            }
        }
    }
}
