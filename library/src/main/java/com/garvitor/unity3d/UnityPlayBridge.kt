package com.garvitor.unity3d

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Process
import androidx.annotation.Keep
import app.unity.launcher.LauncherLog
import app.surface.SurfaceUnityPlayer
import app.surface.SecondaryUnityPlayer
import com.unity3d.player.AbsUnityPlayer
import com.unity3d.player.UnityPlayer
import kotlin.jvm.JvmStatic

/**
 * 作为Unity与原生通讯的唯一白名单，用于约束从unity发信息给native。
 *
 * 还负责对unity的必要通信。
 */
@Keep
object UnityPlayBridge {
    /**
     * Computed once, on first use. The process ID in the tag tells apart log lines from different
     * processes.
     */
    internal val TAG: String by lazy { "UnityPlayBridge PID:${Process.myPid()}" }
    const val SCRIPT_MAIN_OBJECT = "GameEngine"
    const val SCRIPT_MAIN_FUNC = "CallScript"
    const val SCRIPT_LAUNCHER_ID = "launcher_id"
    const val SCRIPT_LAUNCHER_METHOD = "method"
    const val SCRIPT_LAUNCHER_TAG = "tag"
    const val SCRIPT_LAUNCHER_PARAM = "params"

    /**
     * 本类对外暴露的 供引擎处理相关API
     */
    @Volatile
    private var mPlayInterface: UnityPlayInterface? = null

    /**
     * 设置供引擎处理相关API。
     */
    @JvmStatic
    fun setInterface(playInterface: UnityPlayInterface?) {
        // Passing null here sends later callScript messages through UnitySendMessage again.
        LauncherLog.logInfo(TAG, "set unityPlayInterface")
        mPlayInterface = playInterface
    }

    /**
     * Lint is suppressed because the player is built from an Activity and held in this object.
     */
    @SuppressLint("StaticFieldLeak")
    @Volatile
    private var unityPlayer: AbsUnityPlayer? = null

    fun isPlayerInit(): Boolean {
        return unityPlayer != null
    }

    /**
     * 未初始化时返回null
     */
    internal fun getUnityPlayer(): AbsUnityPlayer? {
        return unityPlayer
    }

    /**
     * 初始化
     */
    @JvmStatic
    fun init(activity: Activity, isMain: Boolean) {
        // Only the first call after start or destroy builds a player. Later calls are ignored,
        // even with another Activity or isMain value.
        if (unityPlayer == null) {
            LauncherLog.logInfo(TAG, "init main: $isMain")
            unityPlayer = if (isMain) {
                SurfaceUnityPlayer(activity)
            } else {
                SecondaryUnityPlayer(activity, null)
            }
        }
    }

    /**
     * 销毁
     */
    @Synchronized
    @JvmStatic
    fun destroy() {
        // Does nothing if init was never called. The field is cleared, so the next init builds a
        // new player.
        unityPlayer?.destroy()
        unityPlayer = null
    }


    /**
     * unity回调内置版本。
     */
    @JvmStatic
    fun onUnityVersion(version: String?) {
        UnityLauncherManager.dispatchUnityVersion(version)
    }

    /**
     * 独立下载的基础资源运行成功。
     * @param launcherId 此次启动标识
     */
    @JvmStatic
    fun onStartRuntimeSuccess(launcherId: Int) {
        // A null errorCode and reason mark success. The failure variants pass both.
        UnityLauncherManager.dispatchInitResult(launcherId, null, null)
    }

    /**
     * 独立下载的基础资源运行失败。
     * @param launcherId 此次启动标识
     */
    @JvmStatic
    fun onStartRuntimeFailure(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchInitResult(launcherId, errorCode, reason)
    }

    /**
     * 独立下载的游戏包脚本启动成功。
     * @param launcherId 此次启动标识
     */
    @JvmStatic
    fun onStartGameSuccess(launcherId: Int) {
        UnityLauncherManager.dispatchStartResult(launcherId, null, null)
    }

    /**
     * 独立下载的游戏包脚本启动失败。
     * @param launcherId 此次启动标识
     */
    @JvmStatic
    fun onStartGameFailure(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchStartResult(launcherId, errorCode, reason)
    }

    /**
     * Reports that the game for this launcherId is ready. It carries no error code.
     */
    @JvmStatic
    fun onGameReady(launcherId: Int) {
        UnityLauncherManager.dispatchGameReady(launcherId)
    }

    /**
     * 退出独立下载的游戏包脚本成功。
     * @param launcherId 此次启动标识
     */
    @JvmStatic
    fun onExitGameSuccess(launcherId: Int) {
        UnityLauncherManager.dispatchExitResult(launcherId, null, null)
    }

    /**
     * 退出独立下载的游戏包脚本失败。
     * @param launcherId 此次启动标识
     */
    @JvmStatic
    fun onExitGameFailure(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchExitResult(launcherId, errorCode, reason)
    }

    /**
     * 对应的launcherId这边调用退出。
     * @param launcherId    此次启动标识
     * @param reason        退出原因
     */
    @JvmStatic
    fun callToExitGame(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchCallExit(launcherId, errorCode, reason)
    }

    /**
     * 独立下载的游戏包中有需要独立下载的文件。
     * @param launcherId    此次启动标识
     * @param path          包内子资源路径
     */
    @JvmStatic
    fun onAddResourceSuccess(launcherId: Int, path: String) {
        UnityLauncherManager.dispatchAddResourceResult(launcherId, path, null, null)
    }

    /**
     * 独立下载的游戏包中有需要独立下载的文件。
     * @param launcherId    此次启动标识
     * @param path          包内子资源路径
     * @param errorCode     错误码
     * @param reason        错误原因
     */
    @JvmStatic
    fun onAddResourceFailure(
        launcherId: Int,
        path: String,
        errorCode: Int,
        reason: String?
    ) {
        UnityLauncherManager.dispatchAddResourceResult(launcherId, path, errorCode, reason)
    }

    /**
     * 独立下载的游戏包产生了日志，走主包的日志系统处理。
     * @param launcherId    此次启动标识
     * @param level         日志级别
     * @param content       日志内容
     */
    @JvmStatic
    fun onLog(launcherId: Int, level: Int, content: String?) {
        UnityLauncherManager.dispatchLog(launcherId, level, content)
    }

    /**
     * 独立下载的游戏包需要上报事件，走主包的数据分析系统处理。
     * @param launcherId    此次启动标识
     * @param event         事件名称
     * @param extra         事件数据
     */
    @JvmStatic
    fun onStatistic(launcherId: Int, event: String?, extra: String?) {
        UnityLauncherManager.dispatchStatistic(launcherId, event, extra)
    }

    /**
     * 独立下载的游戏包请求宿主业务做的事情。
     * @param launcherId    此次启动标识
     * @param message       请求参数
     * @return String       宿主返回的结果
     */
    @JvmStatic
    fun callApp(launcherId: Int, message: String): String? {
        // Returns whatever dispatchMessage gives back, which may be null.
        return UnityLauncherManager.dispatchMessage(launcherId, message)
    }

    /**
     * 主包向unity输出消息。
     * @param message 内容参数
     */
    @JvmStatic
    internal fun callScript(message: String) {
        LauncherLog.logDebug(TAG, "callScript: $message")
        // With no interface set, the message goes to GameEngine.CallScript through
        // UnitySendMessage. Once an interface is set, only the interface receives it.
        if (mPlayInterface == null) {
            UnityPlayer.UnitySendMessage(SCRIPT_MAIN_OBJECT, SCRIPT_MAIN_FUNC, message)
        } else {
            // If setInterface(null) runs between the check and this call, the safe call does
            // nothing and the message is not sent.
            mPlayInterface?.CallScript(message)
        }
    }
}
