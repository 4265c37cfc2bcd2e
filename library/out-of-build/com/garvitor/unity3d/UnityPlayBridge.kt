/*
 * Static entry points, marked @JvmStatic and @Keep, through which Unity's callbacks reach
 * UnityLauncherManager. Each success callback passes null errorCode and reason, and each failure
 * callback passes a concrete code. The object also owns the single player instance: init creates
 * it, getUnityPlayer exposes it, and destroy releases it so a later init can build a new one.
 * Outgoing script messages go through callScript, to the installed UnityPlayInterface when there
 * is one and otherwise straight to UnityPlayer.UnitySendMessage.
 */
package com.garvitor.unity3d

import gamekit.core.log.Logger
import gamekit.core.player.MainUnityPlayer
import gamekit.core.player.SecondaryUnityPlayer

import android.annotation.SuppressLint
import android.app.Activity

import androidx.annotation.Keep

import com.unity3d.player.AbsUnityPlayer
import com.unity3d.player.UnityPlayer

import kotlin.jvm.JvmStatic

/**
 * Unity与应用之间的桥接, 将Unity的回调分发给UnityLauncherManager
 */
@Keep
object UnityPlayBridge {

    /**
     * Target object and method name for UnitySendMessage when no UnityPlayInterface is set.
     */
    const val SCRIPT_MAIN_OBJECT = "GameEngine"
    const val SCRIPT_MAIN_FUNC = "CallScript"

    const val SCRIPT_LAUNCHER_ID = "launcher_id"
    const val SCRIPT_LAUNCHER_METHOD = "method"
    const val SCRIPT_LAUNCHER_TAG = "tag"
    const val SCRIPT_LAUNCHER_PARAM = "params"

    /**
     * Holds an Activity-backed player statically until destroy.
     */
    @SuppressLint("StaticFieldLeak")
    @Volatile
    private var unityPlayer: AbsUnityPlayer? = null

    /**
     * Volatile so an interface set on one thread is seen by callScript on another; null selects
     * the UnitySendMessage path.
     */
    @Volatile
    private var mPlayInterface: UnityPlayInterface? = null

    /**
     * 本类初始化, 使用哪种模式的Player只能调用一次, 不能切换
     * @param isMain true使用MainUnityPlayer运行, false使用SecondaryUnityPlayer运行
     */
    @JvmStatic
    fun init(activity: Activity, isMain: Boolean) {
        // Only the first call after start or destroy creates a player. Later calls, even with a
        // different isMain, are ignored without error.
        if (unityPlayer == null) {
            Logger.debug(TAG, "init main: $isMain")
            // Main mode builds MainUnityPlayer; secondary mode builds SecondaryUnityPlayer with a
            // null second argument.
            unityPlayer = when (isMain) {
                true -> MainUnityPlayer(activity)
                false -> SecondaryUnityPlayer(activity, null)
            }
        }
    }

    internal fun getUnityPlayer(): AbsUnityPlayer? {
        return unityPlayer
    }

    @JvmStatic
    fun setInterface(playInterface: UnityPlayInterface?) {
        Logger.debug(TAG, "set unityPlayInterface")
        // Passing null restores the UnitySendMessage fallback in callScript.
        mPlayInterface = playInterface
    }

    fun isPlayerInit(): Boolean {
        return unityPlayer != null
    }

    @JvmStatic
    @Synchronized
    fun destroy() {
        // Does nothing if init was never called. The field is cleared, so the next init creates
        // a new player.
        unityPlayer?.destroy()
        unityPlayer = null
    }

    @JvmStatic
    fun onUnityVersion(version: String?) {
        UnityLauncherManager.dispatchUnityVersion(version)
    }

    @JvmStatic
    fun onStartRuntimeSuccess(launcherId: Int) {
        // Success and failure share one dispatch; the receiver tells them apart by whether
        // errorCode is null.
        UnityLauncherManager.dispatchInitResult(launcherId, null, null)
    }

    @JvmStatic
    fun onStartRuntimeFailure(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchInitResult(launcherId, errorCode, reason)
    }

    @JvmStatic
    fun onStartGameSuccess(launcherId: Int) {
        UnityLauncherManager.dispatchStartResult(launcherId, null, null)
    }

    @JvmStatic
    fun onStartGameFailure(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchStartResult(launcherId, errorCode, reason)
    }

    @JvmStatic
    fun onGameReady(launcherId: Int) {
        UnityLauncherManager.dispatchGameReady(launcherId)
    }

    @JvmStatic
    fun onExitGameSuccess(launcherId: Int) {
        // Reports the outcome of an exit, whereas callToExitGame goes to onCallExit instead.
        UnityLauncherManager.dispatchExitResult(launcherId, null, null)
    }

    @JvmStatic
    fun onExitGameFailure(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchExitResult(launcherId, errorCode, reason)
    }

    @JvmStatic
    fun callToExitGame(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchCallExit(launcherId, errorCode, reason)
    }

    @JvmStatic
    fun onAddResourceSuccess(launcherId: Int, path: String) {
        // The path is passed along so the receiver can match each result to the resource it
        // concerns.
        UnityLauncherManager.dispatchAddResourceResult(launcherId, path, null, null)
    }

    @JvmStatic
    fun onAddResourceFailure(launcherId: Int, path: String, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchAddResourceResult(launcherId, path, errorCode, reason)
    }

    @JvmStatic
    fun onLog(launcherId: Int, level: Int, content: String?) {
        // For an unknown id, the log still reaches the global ILogger.
        UnityLauncherManager.dispatchLog(launcherId, level, content)
    }

    @JvmStatic
    fun onStatistic(launcherId: Int, event: String?, extra: String?) {
        UnityLauncherManager.dispatchStatistic(launcherId, event, extra)
    }

    @JvmStatic
    fun callApp(launcherId: Int, message: String): String? {
        // Returns whatever the launcher replies, or null when no launcher matches the id.
        return UnityLauncherManager.dispatchMessage(launcherId, message)
    }

    @JvmStatic
    internal fun callScript(message: String) {
        Logger.log(TAG, "callScript: $message")
        if (mPlayInterface == null) {
            // With no interface set, the message goes to CallScript on the GameEngine object.
            UnityPlayer.UnitySendMessage(SCRIPT_MAIN_OBJECT, SCRIPT_MAIN_FUNC, message)
        } else {
            mPlayInterface?.CallScript(message)
        }
    }

    /**
     * Computed once on first use; including the PID makes log lines from different processes
     * distinguishable. The helpers in UnityPlayBridgeKt reuse it.
     */
    internal val TAG: String by lazy { "UnityPlayBridge PID:" + android.os.Process.myPid() }
}
