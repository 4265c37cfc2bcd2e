/*
 * Drives an embedded Unity player through the launcher hooks of BaseGameLauncher, forwarding
 * input, surface and lifecycle events straight to UnityPlayBridge.unityPlayer. Network, download
 * and business callbacks are packed into sharedJson and passed to UnityPlayBridge.callScript as a
 * script message named after the event and tagged with this launcher's instanceId. Nearly every
 * call goes through runOnPlayerThread, and resume and pause pass a mask of game stages to it. At
 * construction the launcher registers itself with GameMsgCenter, and game messages are routed back
 * through that center.
 */
package com.garvitor.unity3d.launcher

import android.app.Activity
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import com.garvitor.sepservice.message.GameMsgCenter
import com.garvitor.sepservice.message.IGameMsgDispatcher
import com.garvitor.unity3d.view.GameViewListener
import com.garvitor.unity3d.UnityPlayBridge
import com.garvitor.unity3d.toUnityJson
import kotlin.text.Charsets

open class MainGameLauncher() : BaseGameLauncher(), IGameMsgDispatcher {
    /**
     * Set by initConfig from the launch params and read by the base class through
     * getUseGlobalGameView.
     */
    @JvmField
    var useGlobalGameView = false
    override fun getUseGlobalGameView(): Boolean {
        return useGlobalGameView
    }

    /**
     * Each override passes the event straight to the current Unity player, which is looked up on
     * every call rather than captured, so a player created later is still reached.
     */
    override fun createGameViewListener(): GameViewListener {
        return object : GameViewListener {
            override fun onTouchEvent(ev: MotionEvent?): Boolean {
                // With no player the event still counts as handled, so touches made before the
                // player exists are consumed rather than passed on.
                return UnityPlayBridge.unityPlayer?.onTouchEvent(ev) ?: true
            }

            override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
                return UnityPlayBridge.unityPlayer?.onKeyDown(keyCode, event)?: true
            }

            override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
                return UnityPlayBridge.unityPlayer?.onKeyUp(keyCode, event)?: true
            }

            override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?): Boolean {
                return UnityPlayBridge.unityPlayer?.onKeyMultiple(keyCode, repeatCount, event) ?: true
            }

            override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
                return UnityPlayBridge.unityPlayer?.onKeyLongPress(keyCode, event) ?: true
            }

            override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
                return UnityPlayBridge.unityPlayer?.onGenericMotionEvent(event) ?: true
            }

            override fun onSurfaceCreated(holder: Surface?) {
                UnityPlayBridge.unityPlayer?.surfaceCreated(instanceId, holder)
            }

            /**
             * Only the surface reaches the player; format, width and height are dropped.
             */
            override fun onSurfaceChanged(holder: Surface?, format: Int, width: Int, height:  Int) {
                UnityPlayBridge.unityPlayer?.surfaceChanged(instanceId, holder)
            }

            override fun onSurfaceDestroyed(holder: Surface?) {
                UnityPlayBridge.unityPlayer?.surfaceDestroyed(instanceId)
            }
        }
    }

    override fun isInitEnabled(): Boolean {
        return true
    }

    override fun initConfig(activity: Activity?, params: Map<String, Any?>) {
        // A missing key or a non-Boolean value, such as the string "true", gives false.
        useGlobalGameView = params["useGlobalGameView"] as? Boolean ?: false
        log(Log.DEBUG, "init config, useGlobalGameView: $useGlobalGameView")
        // The flag is set before the base setup runs, so the base class already sees the new
        // value.
        super.initConfig(activity, params)
    }

    override fun restartGame() {
        // Feeds the current launch state back through applyLaunchState before launching again.
        applyLaunchState(launchState())
        launchGame()
    }

    override fun sendMessage(action: String, extra: Map<String, Any>, tag: Int) {
        // type, tag and body are written into the shared object, and the whole object is then sent
        // as a "callBusiness" call.
        runOnPlayerThread {
            sharedJson.put("type", action)
            sharedJson.put("tag", tag)
            // The extra map is converted with toUnityJson using jsonConfig before it is stored as
            // the body.
            sharedJson.put("body", extra.toUnityJson(jsonConfig))
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "callBusiness",
                    sharedJson
                )
            )
        }
    }

    override fun addResource(path: String) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "addResource",
                    sharedJson.put("resPath", path)
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // The ORed stages cover init through exiting, and they are passed to the overload of
        // runOnPlayerThread that takes a stage mask.
        runOnPlayerThread(
            GameStage.INIT or GameStage.INIT_SUCCESS or GameStage.STARTING or GameStage.START_SUCCESS or GameStage.EXITING,
            null,
            false
        ) {
            log(Log.INFO, "onResume")
            // The player resumes before it gains focus; onPause reverses this order and drops
            // focus before pausing.
            UnityPlayBridge.unityPlayer?.resume()
            UnityPlayBridge.unityPlayer?.windowFocusChanged(true)
        }
    }

    override fun onPause() {
        super.onPause()
        runOnPlayerThread(
            GameStage.INIT or GameStage.INIT_SUCCESS or GameStage.STARTING or GameStage.START_SUCCESS or GameStage.EXITING,
            null,
            false
        ) {
            log(Log.INFO, "onPause")
            UnityPlayBridge.unityPlayer?.windowFocusChanged(false)
            UnityPlayBridge.unityPlayer?.pause()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        runOnPlayerThread {
            log(Log.INFO, "onWindowFocusChanged: $hasFocus")
            UnityPlayBridge.unityPlayer?.windowFocusChanged(hasFocus)
        }
    }

    /**
     * Header and body are decoded as UTF-8; under the standard String constructor, bytes that are
     * not valid UTF-8 become replacement characters rather than throwing.
     */
    override fun onRpcBroadcast(context: String, header: ByteArray, body: ByteArray) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "onRpcBroadcast",
                    sharedJson.put("context", context)
                        .put("header", String(header, Charsets.UTF_8))
                        .put("body", String(body, Charsets.UTF_8))
                )
            )
        }
    }

    override fun onWebSocketOpen(protocol: String?, tag: Int) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "onWebSocketOpen",
                    sharedJson.put("tag", tag).put("protocol", protocol)
                )
            )
        }
    }

    override fun onWebSocketText(text: String, tag: Int) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "onWebSocketText",
                    sharedJson.put("tag", tag).put("text", text)
                )
            )
        }
    }

    /**
     * Unlike the text and HTTP callbacks, the payload goes in as the raw byte array and is not
     * decoded to a string.
     */
    override fun onWebSocketBinary(binary: ByteArray, tag: Int) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "onWebSocketBinary",
                    sharedJson.put("tag", tag).put("binary", binary)
                )
            )
        }
    }

    override fun onWebSocketFailure(message: String?, tag: Int) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "onWebSocketFailure",
                    sharedJson.put("tag", tag).put("error", message)
                )
            )
        }
    }

    override fun onWebSocketClose(reason: String?, tag: Int) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "onWebSocketClose",
                    sharedJson.put("tag", tag).put("reason", reason)
                )
            )
        }
    }

    /**
     * Each HTTP response carries the tag, the numeric status, the header string, which may be
     * null, and the body decoded as UTF-8.
     */
    override fun onHttpResponse(code: Int, headers: String?, body: ByteArray, tag: Int) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "onHttpResponse",
                    sharedJson
                        .put("tag", tag)
                        .put("status", code)
                        .put("header", headers)
                        .put("body", String(body, Charsets.UTF_8))
                )
            )
        }
    }

    override fun onHttpFailure(message: String?, tag: Int) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "onHttpFailure",
                    sharedJson.put("tag", tag).put("reason", message)
                )
            )
        }
    }

    /**
     * from_cache tells the script whether the file came from a cache rather than a fresh download.
     */
    override fun onDownloadSuccess(path: String, fromCache: Boolean, tag: Int) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "onDownloadSuccess",
                    sharedJson
                        .put("tag", tag)
                        .put("path", path)
                        .put("from_cache", fromCache)
                )
            )
        }
    }

    override fun onDownloadFailure(message: String?, tag: Int) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "onDownloadFailure",
                    sharedJson.put("tag", tag).put("reason", message)
                )
            )
        }
    }

    /**
     * progress goes under "download" as an Int beside a Long total; for example, 512 of 2048 sends
     * download 512 and total 2048.
     */
    override fun onDownloadProgress(progress: Int, total: Long, tag: Int) {
        runOnPlayerThread {
            UnityPlayBridge.callScript(
                buildScriptMessage(
                    instanceId,
                    "onDownloadProgress",
                    sharedJson
                        .put("tag", tag)
                        .put("download", progress)
                        .put("total", total)
                )
            )
        }
    }

    override fun onLowMemory() {
        runOnPlayerThread {
            UnityPlayBridge.unityPlayer?.lowMemory()
        }
    }

    /**
     * Runs on the caller's thread, not through runOnPlayerThread, and hands the message to
     * GameMsgCenter under handleId.
     */
    override fun sendGameMessage(handleId: String, gameMsg: Message) {
        log(Log.INFO, "sendGameMessage: $handleId")
        GameMsgCenter.handleMsg(handleId, gameMsg)
    }

    override fun sendGameMessageSync(handleId: String, gameMsg: Message): Any? {
        log(Log.INFO, "sendGameMessageSync: $handleId")
        // Returns whatever the GameMsgCenter handler for handleId returns, which may be null.
        return GameMsgCenter.handleSyncMsg(handleId, gameMsg)
    }

    init {
        // Runs while MainGameLauncher is being constructed, before any subclass constructor body,
        // so each instance is registered as a dispatcher.
        GameMsgCenter.regMsgDispatcher(this)
    }
}
