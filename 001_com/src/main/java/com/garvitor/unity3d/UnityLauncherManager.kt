package com.garvitor.unity3d

import androidx.annotation.Keep
import app.unity.launcher.LauncherLog
import com.garvitor.unity3d.launcher.AbsUnityGameLauncher
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

object UnityLauncherManager {
    val instantIdCreator = AtomicInteger()

    @Keep
    interface ILogger {
        fun onMessage(priority: Int, tag: String, msg: String)
        fun onMessage(priority: Int, tag: String, msg: String, throwable: Throwable)
    }

    @Volatile
    private var loggerRef: ILogger? = null

    val logger: ILogger?
        get() = loggerRef

    fun setLogger(logger: ILogger) {
        loggerRef = logger
    }

    internal val mLaunchers = Collections.newSetFromMap(WeakHashMap<AbsUnityGameLauncher, Boolean>())

    @Synchronized
    internal fun addLauncher(launcher: AbsUnityGameLauncher) {
        mLaunchers.add(launcher)
    }

    var unityVersion: String = ""
        private set

    internal fun dispatchUnityVersion(version: String?) {
        // A null version is stored as an empty string.
        unityVersion = version ?: ""
    }


    internal fun dispatchLog(id: Int, level: Int, content: String?) {
        // With no launcher for the id, the message goes to the global logger instead. A null
        // content is sent as an empty string.
        findLauncher(id, "dispatchLog")?.log(level, content) ?: logger?.onMessage(level, "UnityLauncherManager", content ?: "")
    }

    internal fun dispatchStatistic(id: Int, event: String?, extra: String?) {
        // Events for an unknown id are dropped after a debug log.
        findLauncher(id, "dispatchStatistic")?.onStatisticResult(event, extra)
    }

    internal fun dispatchInitResult(id: Int, errorCode: Int?, reason: String?) {
        findLauncher(id, "dispatchInitResult")?.onInitResult(errorCode, reason)
    }

    internal fun dispatchStartResult(id: Int, errorCode: Int?, reason: String?) {
        findLauncher(id, "dispatchStartResult")?.onStartResult(errorCode, reason)
    }

    internal fun dispatchGameReady(id: Int) {
        findLauncher(id, "dispatchGameReady")?.onGameReady()
    }

    internal fun dispatchCallExit(id: Int, errorCode: Int?, reason: String?) {
        findLauncher(id, "dispatchCallExit")?.onCallExit(errorCode, reason)
    }

    internal fun dispatchExitResult(id: Int, errorCode: Int?, reason: String?) {
        findLauncher(id, "dispatchExitResult")?.onExitResult(errorCode, reason)
    }

    internal fun dispatchAddResourceResult(id: Int, path: String, errorCode: Int?, reason: String?) {
        findLauncher(id, "dispatchAddResourceResult")?.onAddResourceResult(path, errorCode, reason)
    }

    internal fun dispatchMessage(id: Int, messageJsonString: String): String? {
        // Returns null when no launcher matches the id.
        return findLauncher(id, "dispatchMessage: $messageJsonString")?.onMessageResult(messageJsonString)
    }

    @Synchronized
    private fun findLauncher(id: Int, context: String): AbsUnityGameLauncher? {
        // Returns the first launcher whose instanceId matches. Launchers sharing an id are not
        // told apart.
        val launcher = mLaunchers.find { it.instanceId == id }
        if (launcher == null) {
            LauncherLog.logDebug("UnityLauncherManager", "find launcher: $id is null, context: $context")
        }
        return launcher
    }
}
