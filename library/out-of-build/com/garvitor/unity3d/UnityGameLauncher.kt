/*
 * Adapts the single Unity player held by UnityPlayBridge to the SDK's GameLauncher contract,
 * turning host lifecycle calls and network, download and business events into JSON script
 * messages. init makes sure the bridge player exists, then, inside a stage-guarded block, resets
 * the shared player view, detaches it from any old parent and posts a runnable that sets up its
 * surface and sends "startRuntime". start later sends "startGame". Event callbacks fill the
 * inherited tempJson object, wrap it with buildMessage and pass it to UnityPlayBridge.callScript
 * inside runWhenAvailable. Because several launchers in UnityLauncherManager share one player,
 * onStageChange resets it only when no other launcher is in a stage matching mask 182.
 */
package com.garvitor.unity3d

import sdk.runtime.common.ActivityContextWrapper
import sdk.runtime.common.GameLauncher
import sdk.runtime.common.Logger
import sdk.runtime.common.MainThreadExecutor
import sdk.runtime.player.MainUnityPlayer
import android.app.Activity
import android.graphics.PixelFormat
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.unity3d.player.IUnityPlayerLifecycleEvents

class UnityGameLauncher : AbsUnityGameLauncher(), IUnityPlayerLifecycleEvents, GameLauncher {

    init {
        // Registers itself for stage changes as soon as it is built, so onStageChange sees every
        // transition, including the one to stage 0.
        addGameStageObserver(this)
    }

    override fun onStageChange(stage: Int) {
        if (stage == 0) {
            // The shared player is only reset when no other launcher is still in an active stage
            var hasRunning = false
            val launchers = UnityLauncherManager.mLaunchers
            for (launcher in launchers) {
                // The launcher is matched by instanceId, so this launcher never counts itself. Any
                // other launcher whose stage shares a bit with 182 keeps the player alive. 182 is
                // the same mask that onResume and onPause pass to runInStage.
                if (launcher.instanceId != this.instanceId && (launcher.stage.get() and 182) != 0) {
                    hasRunning = true
                    break
                }
            }
            val player = UnityPlayBridge.unityPlayer
            // The reset also needs the player to be a MainUnityPlayer. A null player or any other
            // subtype is left alone.
            if (!hasRunning && player is MainUnityPlayer) {
                player.reset()
            }
        }
    }

    override fun releaseResources() {
        // The "exitGame" script call is always queued on the main thread, whichever thread asks
        // for the release.
        MainThreadExecutor.runOnMainThread {
            UnityPlayBridge.callScript(getJSON("exitGame"))
        }
    }

    override fun destroyGame() {
    }

    override fun init(activity: Activity?, params: MutableMap<String, out Any>) {
        if (activity == null) {
            val callback = this.callback
            // Fails fast with code 1 and sends no message. A missing callback turns the failure
            // into a silent return.
            callback?.onInitFailure(1, "activity is null")
            return
        }
        if (!UnityPlayBridge.isPlayerInit()) {
            // The player is first built on an ActivityContextWrapper. If that throws anything, it
            // falls back to the bare activity, so one of the two init calls has run before the
            // stage block starts.
            try {
                val wrapper = ActivityContextWrapper(activity)
                UnityPlayBridge.init(wrapper, true)
            } catch (e: Throwable) {
                UnityPlayBridge.init(activity, true)
            }
        }
        runInStage(1, 2, false) {
            // A missing gameName, or one whose toString is null, becomes an empty string rather
            // than null.
            this@UnityGameLauncher.gameName = params["gameName"]?.toString().orEmpty()

            val runnable = Runnable {
                // The flag must be the Boolean true. A String "true" or any other value skips perf
                // statistics.
                if (params["prefStatisticEnable"] == true) {
                    this@UnityGameLauncher.createPerfStatistic()
                }

                val unityPlayer = UnityPlayBridge.unityPlayer
                if (unityPlayer != null) {
                    // A missing or non-Boolean value counts as false for the texture-view choice.
                    val useTextureView = params["useTextureView"] as? Boolean
                    if (unityPlayer is MainUnityPlayer) {
                        unityPlayer.setUseTextureView(useTextureView ?: false)
                    }
                    val transparent = params["transparentGLSurfaceView"] as? Boolean
                    this@UnityGameLauncher.log(4, "init, set transparent: $transparent")
                    // The surface format is changed only when the flag is an actual Boolean.
                    // Otherwise the player's current format stays. SurfaceView takes a pixel
                    // format, while TextureView takes an opacity flag.
                    if (transparent != null) {
                        val surfaceView = unityPlayer.surface
                        if (surfaceView is SurfaceView) {
                            if (transparent) {
                                surfaceView.holder.setFormat(PixelFormat.TRANSPARENT)
                            } else {
                                surfaceView.holder.setFormat(PixelFormat.OPAQUE)
                            }
                        } else if (surfaceView is TextureView) {
                            surfaceView.isOpaque = !transparent
                        }
                    }
                    // The surface is read again here, and z-order is forced back to normal on
                    // every init whatever the transparency setting, so the game view does not draw
                    // over other windows.
                    val surfaceView2 = unityPlayer.surface
                    if (surfaceView2 is SurfaceView) {
                        surfaceView2.setZOrderMediaOverlay(false)
                        surfaceView2.setZOrderOnTop(false)
                    }
                }
                this@UnityGameLauncher.log(4, "registerGameViewState")
                // Removing before adding keeps one registration of detachListener when init runs
                // again on the same shared player.
                unityPlayer?.let { it.removeOnAttachStateChangeListener(this@UnityGameLauncher.detachListener) }
                unityPlayer?.let { it.addOnAttachStateChangeListener(this@UnityGameLauncher.detachListener) }
                MainThreadExecutor.runOnMainThread {
                    try {
                        // toUnityJson reuses the inherited tempJson, so the params are written
                        // into that shared object. The message send runs on the main thread, and
                        // any exception is logged instead of breaking init.
                        val message = this@UnityGameLauncher.buildMessage(
                            "startRuntime",
                            toUnityJson(
                                params,
                                this@UnityGameLauncher.tempJson
                            )
                        )
                        UnityPlayBridge.callScript(message)
                    } catch (e: Exception) {
                        Logger.error(AbsUnityGameLauncher.TAG, "call init fail", e)
                    }
                }
            }

            // The player view is shared, so it is detached from its previous parent before reuse
            var unityPlayer2 = UnityPlayBridge.unityPlayer
            // Only a MainUnityPlayer is prepared and gets the runnable. For any other player type,
            // the surface setup and "startRuntime" never run.
            if (unityPlayer2 is MainUnityPlayer) {
                unityPlayer2.reset()
                try {
                    val parent = unityPlayer2.getParent()
                    if (parent is ViewGroup) {
                        this@UnityGameLauncher.log(4, "init, remove last parent")
                        parent.removeView(unityPlayer2)
                    }
                } catch (e2: Exception) {
                    Logger.error(AbsUnityGameLauncher.TAG, "remove last parent error", e2)
                }
                // Posting onto the player view's queue runs the setup after the reset and parent
                // removal above have taken effect.
                unityPlayer2.post(runnable)
            }
        }
    }

    override fun start(activity: Activity?, params: MutableMap<String, out Any>) {
        if (activity == null) {
            val callback = this.callback
            // Same null-activity guard as init, reported through onStartFailure with code 1.
            callback?.onStartFailure(1, "activity is null")
            return
        }
        // "startGame" carries the start params converted into the shared tempJson.
        runInStage(4, 16, true) {
            val message = this@UnityGameLauncher.buildMessage(
                "startGame",
                toUnityJson(params, this@UnityGameLauncher.tempJson)
            )
            UnityPlayBridge.callScript(message)
        }
    }

    override fun getView(): View? {
        // Returns the shared player itself, so every launcher returns the same view. The result is
        // null until the bridge has a player.
        return UnityPlayBridge.unityPlayer
    }

    override fun getSurface(): View? {
        return UnityPlayBridge.unityPlayer?.surface
    }

    override fun sendMessage(action: String, extra: MutableMap<String, out Any?>, tag: Int) {
        runWhenAvailable {
            // The envelope uses tempJson while the body is built in cacheJson, so the nested body
            // does not overwrite the outer object. For example, action "pay" with tag 3 gives type
            // "pay", tag 3 and the converted extras.
            val jsonObject = tempJson
            jsonObject.put("type", action)
            jsonObject.put("tag", tag)
            jsonObject.put("body", toUnityJson(extra, cacheJson))
            val buildMessage = buildMessage("callBusiness", jsonObject)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun addResource(path: String) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("resPath", path)
            val buildMessage = buildMessage("addResource", jsonReq)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun onResume() {
        super.onResume()
        // Only runs in stages matching mask 182. Resume comes before the focus gain.
        runInStage(182, null, false) {
            log(4, "onResume")
            UnityPlayBridge.unityPlayer?.resume()
            UnityPlayBridge.unityPlayer?.windowFocusChanged(true)
        }
    }

    override fun onPause() {
        super.onPause()
        runInStage(182, null, false) {
            log(4, "onPause")
            // Pause is the reverse of onResume: focus is dropped before the player pauses.
            UnityPlayBridge.unityPlayer?.windowFocusChanged(false)
            UnityPlayBridge.unityPlayer?.pause()
        }
    }

    override fun onDestroy() {
        // Reports the exit result with the inherited errorCode and reason before asking the
        // runtime to exit.
        runInStage(54, 128, false) {
            this@UnityGameLauncher.onExitResult(errorCode, reason)
            this@UnityGameLauncher.releaseResources()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        runWhenAvailable {
            log(4, "onWindowFocusChanged: $hasFocus")
            UnityPlayBridge.unityPlayer?.windowFocusChanged(hasFocus)
        }
    }

    override fun onRpcBroadcast(context: String, header: ByteArray, body: ByteArray) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("context", context)
            // Kotlin's String(ByteArray) decodes as UTF-8, so both header and body reach the
            // script as text.
            jsonReq.put("header", String(header))
            jsonReq.put("body", String(body))
            val buildMessage = buildMessage("onRpcBroadcast", jsonReq)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun onWebSocketOpen(protocol: String?, tag: Int) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("tag", tag)
            jsonReq.put("protocol", protocol)
            val buildMessage = buildMessage("onWebSocketOpen", jsonReq)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun onWebSocketText(text: String, tag: Int) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("tag", tag)
            jsonReq.put("text", text)
            val buildMessage = buildMessage("onWebSocketText", jsonReq)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun onWebSocketBinary(binary: ByteArray, tag: Int) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("tag", tag)
            // The raw ByteArray is put into the JSON as is, unlike the other callbacks, which
            // convert bytes to String first.
            jsonReq.put("binary", binary)
            val buildMessage = buildMessage("onWebSocketBinary", jsonReq)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun onWebSocketFailure(error: String?, tag: Int) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("tag", tag)
            jsonReq.put("error", error)
            val buildMessage = buildMessage("onWebSocketFailure", jsonReq)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun onWebSocketClose(reason: String?, tag: Int) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("tag", tag)
            jsonReq.put("reason", reason)
            val buildMessage = buildMessage("onWebSocketClose", jsonReq)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun onHttpResponse(status: Int, response: String?, body: ByteArray, tag: Int) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("tag", tag)
            jsonReq.put("status", status)
            // The response argument is sent under the key "header", while the body bytes are
            // decoded to UTF-8 text.
            jsonReq.put("header", response)
            jsonReq.put("body", String(body))
            val buildMessage = buildMessage("onHttpResponse", jsonReq)
            UnityPlayBridge.callScript(buildMessage)

        }
    }

    override fun onHttpFailure(error: String?, tag: Int) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("tag", tag)
            // The HTTP and download failures send their error under "reason", the same key that
            // onWebSocketClose uses.
            jsonReq.put("reason", error)
            val buildMessage = buildMessage("onHttpFailure", jsonReq)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun onDownloadSuccess(path: String, fromCache: Boolean, tag: Int) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("tag", tag)
            jsonReq.put("path", path)
            jsonReq.put("from_cache", fromCache)
            val buildMessage = buildMessage("onDownloadSuccess", jsonReq)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun onDownloadFailure(error: String?, tag: Int) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("tag", tag)
            jsonReq.put("reason", error)
            val buildMessage = buildMessage("onDownloadFailure", jsonReq)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun onDownloadProgress(current: Int, total: Long, tag: Int) {
        runWhenAvailable {
            val jsonReq = tempJson
            jsonReq.put("tag", tag)
            // The current byte count goes out under "download". Total is a Long while current is
            // an Int.
            jsonReq.put("download", current)
            jsonReq.put("total", total)
            val buildMessage = buildMessage("onDownloadProgress", jsonReq)
            UnityPlayBridge.callScript(buildMessage)
        }
    }

    override fun onLowMemory() {
        runWhenAvailable {
            // Forwards low-memory pressure only through runWhenAvailable. A missing player makes
            // this a no-op.
            UnityPlayBridge.unityPlayer?.lowMemory()
        }
    }

    override fun onUnityPlayerUnloaded() {
        log(4, "onUnityPlayerUnloaded")
        // Both unload and quit unregister this launcher from player lifecycle events, so no
        // further callbacks from that player reach it.
        UnityPlayBridge.unityPlayer?.removePlayerLifecycleEvent(this)
    }

    override fun onUnityPlayerQuitted() {
        log(4, "onUnityPlayerQuitted")
        UnityPlayBridge.unityPlayer?.removePlayerLifecycleEvent(this)
    }
}
