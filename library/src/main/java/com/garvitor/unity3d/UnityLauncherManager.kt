/*
 * Routes callbacks from the engine side to registered launchers by instance id, and holds the
 * shared logger and the Unity version string. Launchers are held weakly, so one that is garbage
 * collected drops out of lookup. addLauncher and findLauncher are synchronized on this object.
 * Each dispatch looks the launcher up by id, and if none matches the event is dropped after a
 * debug log. dispatchLog is the exception: it falls back to the shared logger. preload loads the
 * Java plugin class, then calls UnityPlayer.loadNative by reflection.
 */
package com.garvitor.unity3d

import android.content.Context
import androidx.annotation.Keep
import app.unity.launcher.LauncherLog
import com.garvitor.unity3d.launcher.AbsUnityGameLauncher
import java.io.IOException
import java.util.Collections
import java.util.Scanner
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

object UnityLauncherManager {
    private const val TAG = "UnityLauncherManager"
    val instanceIdCreator = AtomicInteger()

    @Keep
    interface ILogger {
        fun onMessage(priority: Int, tag: String, msg: String)
        fun onMessage(priority: Int, tag: String, msg: String, throwable: Throwable)
    }

    /**
     * Volatile, so a logger set on one thread is seen by others without locking.
     */
    @Volatile
    private var loggerRef: ILogger? = null

    fun getLogger(): ILogger? {
        return loggerRef
    }

    fun setLogger(logger: ILogger) {
        loggerRef = logger
    }

    /**
     * The backing WeakHashMap is not synchronized itself, which is why every access below goes
     * through a synchronized method.
     */
    internal val mLaunchers = Collections.newSetFromMap(WeakHashMap<AbsUnityGameLauncher, Boolean>())

    @Synchronized
    internal fun addLauncher(launcher: AbsUnityGameLauncher) {
        mLaunchers.add(launcher)
    }

    var unityVersion: String = ""
        private set

    internal fun dispatchUnityVersion(version: String?) {
        // A null version is stored as an empty string, so unityVersion is never null.
        unityVersion = version ?: ""
    }


    internal fun dispatchLog(id: Int, level: Int, content: String?) {
        // When findLauncher returns null, the message goes to the shared logger with a null
        // content sent as an empty string; with no logger set, it is dropped.
        findLauncher(id, "dispatchLog")?.log(level, content) ?: getLogger()?.onMessage(level, TAG, content ?: "")
    }

    internal fun dispatchStatistic(id: Int, event: String?, extra: String?) {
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
        // Returns null when no launcher matches; the full message is included in the debug log
        // context.
        return findLauncher(id, "dispatchMessage: $messageJsonString")?.onMessageResult(messageJsonString)
    }

    /**
     * 预加载Unity native库
     */
    fun preload(context: Context) {
        // preparing Java part
        try {
            LauncherLog.logInfo(TAG, "preload begin")
            try {
                // Loading the class runs its static initializer; a missing class is ignored, and a
                // LinkageError is logged without stopping the native step.
                Class.forName("com.unity3d.JavaPluginPreloader")
            } catch (ignored: ClassNotFoundException) {
            } catch (e: LinkageError) {
                LauncherLog.logWarn(TAG, "Java class preloading failed: ${e.message}")
            }
        } catch (e: Exception) {
            LauncherLog.logErrorWithCause(TAG, "preload error", e)
            // Skips the native step entirely.
            return
        }

        // preparing Native part
        try {
            // 通过反射调用UnityPlayer.loadNative
            val method = Class.forName("com.unity3d.player.UnityPlayer").getDeclaredMethod("loadNative", String::class.java)
            // Needed so a non-public loadNative can be invoked.
            method.isAccessible = true

            // 优先从assets目录获取shadow路径, 读取失败时使用nativeLibraryDir
            val nativePath = try {
                // The first line of this asset is a directory, and "/lib" is appended: a line
                // "/data/x" gives "/data/x/lib". An empty asset makes nextLine throw something
                // other than IOException, so the outer catch logs it and nothing is loaded.
                // use closes the scanner, and the asset with it, however the read ends.
                Scanner(context.assets.open("pram-shadow-files"), "UTF-8").use { "${it.nextLine()}/lib" }
            } catch (ignored: IOException) {
                // Used only when the asset cannot be opened or read with an IOException.
                context.applicationInfo.nativeLibraryDir
            }

            try {
                LauncherLog.logInfo(TAG, "preload nativePath: $nativePath")
                // A null receiver calls loadNative as a static method with the chosen path.
                method.invoke(null, nativePath)
                LauncherLog.logInfo(TAG, "preload end")
            } catch (e: Exception) {
                LauncherLog.logErrorWithCause(TAG, "preload error", e)
            }
        } catch (e: Exception) {
            LauncherLog.logErrorWithCause(TAG, "preload error", e)
        }
    }

    @Synchronized
    private fun findLauncher(id: Int, context: String): AbsUnityGameLauncher? {
        // Returns the first launcher whose id matches, in the set's iteration order, which a
        // WeakHashMap does not fix.
        val launcher = mLaunchers.find { it.instanceId == id }
        if (launcher == null) {
            LauncherLog.logDebug(TAG, "find launcher: $id is null, context: $context")
        }
        return launcher
    }
}
