/*
 * Keeps a registry of launchers and routes each incoming callback, by its integer id, to the
 * launcher whose instanceId matches. Every dispatch method first calls findLauncher, which scans
 * the registry under this object's lock and returns the first match. When no launcher matches, the
 * callback is dropped after a log line; only dispatchLog falls back to the installed ILogger. A
 * launcher must be added with addLauncher before callbacks carrying its id arrive, or they are
 * lost. preload loads a Java class, then reflectively calls UnityPlayer.loadNative with a library
 * path taken from an asset or from the app's native library directory.
 */
package com.garvitor.unity3d

import gamekit.core.log.Logger

import android.content.Context

import androidx.annotation.Keep

import java.io.IOException
import java.util.Collections
import java.util.Scanner
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 *  UnityGameLauncher管理类, 负责分发回调处理
 */
object UnityLauncherManager {

    private const val TAG = "UnityLauncherManager"

    /**
     * Starts at 0; being atomic, concurrent increments yield distinct values without taking a
     * lock.
     */
    val instanceIdCreator = AtomicInteger(0)

    // 依赖Unity发出通知, 才会更新该数据
    var unityVersion: String = ""
        private set

    /**
     * A set view over a WeakHashMap, so a launcher drops out once nothing else references it. The
     * set itself is not synchronized, which is why addLauncher and findLauncher both lock on this
     * object.
     */
    internal val mLaunchers = Collections.newSetFromMap(WeakHashMap<AbsUnityGameLauncher, Boolean>())

    /**
     * Volatile so a logger set on one thread is seen by dispatchLog running on another.
     */
    @Volatile
    private var mLogger: ILogger? = null

    fun setLogger(logger: ILogger) {
        mLogger = logger
    }

    fun getLogger(): ILogger? {
        return mLogger
    }

    /**
     * 预加载Unity native库
     */
    fun preload(context: Context) {
        // preparing Java part
        try {
            Logger.log(TAG, "preload begin")
            try {
                // A missing class is ignored silently and a LinkageError is only warned about;
                // either way preload goes on to the native part.
                Class.forName("com.unity3d.JavaPluginPreloader")
            } catch (ignored: ClassNotFoundException) {
            } catch (e: LinkageError) {
                Logger.warn(TAG, "Java class preloading failed: ${e.message}")
            }
        } catch (e: Exception) {
            Logger.log(TAG, "preload error", e)
            return
        }

        // preparing Native part
        try {
            // 通过反射调用UnityPlayer.loadNative
            val javaClass = Class.forName("com.unity3d.player.UnityPlayer")
            // Looks up the single-String overload; isAccessible lets it be invoked even if it is
            // not public.
            val method = javaClass.getDeclaredMethod("loadNative", String::class.java)
            method.isAccessible = true

            // 优先从assets目录获取shadow路径, 读取失败时使用nativeLibraryDir
            val nativePath = try {
                // Takes the asset's first line plus "/lib", e.g. "/data/x" becomes "/data/x/lib";
                // if the asset cannot be opened, the native library directory is used. An empty
                // asset makes nextLine throw NoSuchElementException, which this catch does not
                // take, so the outer catch logs it and loadNative is not called.
                val inputStream = context.assets.open("pram-shadow-files")
                // use closes the scanner, and the asset with it, however the read ends.
                Scanner(inputStream, "UTF-8").use { "${it.nextLine()}/lib" }
            } catch (ignored: IOException) {
                context.applicationInfo.nativeLibraryDir
            }

            try {
                Logger.log(TAG, "preload nativePath: $nativePath")
                // The receiver is null because loadNative is invoked as a static method; any
                // failure is logged, not rethrown.
                method.invoke(null, nativePath)
                Logger.log(TAG, "preload end")
            } catch (e: Exception) {
                Logger.log(TAG, "preload error", e)
            }
        } catch (e: Exception) {
            Logger.log(TAG, "preload error", e)
        }
    }

    // 加入到管理中
    @Synchronized
    internal fun addLauncher(launcher: AbsUnityGameLauncher) {
        // Adding the same launcher twice leaves one entry.
        mLaunchers.add(launcher)
    }

    internal fun dispatchUnityVersion(version: String?) {
        // Null is stored as an empty string, so unityVersion is never null.
        unityVersion = version ?: ""
    }

    internal fun dispatchLog(id: Int, level: Int, content: String?) {
        val launcher = findLauncher(id)
        if (launcher != null) {
            launcher.log(level, content)
        } else {
            // Unlike the other dispatches, an unknown id still reaches the global logger, under
            // this object's tag, with null content sent as "".
            getLogger()?.onMessage(level, TAG, content ?: "")
        }
    }

    internal fun dispatchStatistic(id: Int, event: String?, extra: String?) {
        val launcher = findLauncher(id)
        launcher?.onStatisticResult(event, extra)
    }

    /**
     * A null errorCode means success, which is how UnityPlayBridge reports it.
     */
    internal fun dispatchInitResult(id: Int, errorCode: Int?, reason: String?) {
        val launcher = findLauncher(id)
        launcher?.onInitResult(errorCode, reason)
    }

    internal fun dispatchStartResult(id: Int, errorCode: Int?, reason: String?) {
        val launcher = findLauncher(id)
        launcher?.onStartResult(errorCode, reason)
    }

    internal fun dispatchGameReady(id: Int) {
        val launcher = findLauncher(id)
        launcher?.onGameReady()
    }

    internal fun dispatchCallExit(id: Int, errorCode: Int?, reason: String?) {
        val launcher = findLauncher(id)
        launcher?.onCallExit(errorCode, reason)
    }

    internal fun dispatchExitResult(id: Int, errorCode: Int?, reason: String?) {
        val launcher = findLauncher(id)
        launcher?.onExitResult(errorCode, reason)
    }

    internal fun dispatchAddResourceResult(
        id: Int,
        path: String,
        errorCode: Int?,
        reason: String?
    ) {
        val launcher = findLauncher(id)
        launcher?.onAddResourceResult(path, errorCode, reason)
    }

    // call to app
    internal fun dispatchMessage(id: Int, messageJsonString: String): String? {
        // Returns the launcher's reply, or null when no launcher has this id.
        val launcher = findLauncher(id)
        return launcher?.onMessageResult(messageJsonString)
    }

    @Synchronized
    fun findLauncher(launcherId: Int): AbsUnityGameLauncher? {
        var result: AbsUnityGameLauncher? = null
        // Linear scan; if two launchers share an id, the first one iterated wins.
        for (launcher in mLaunchers) {
            if (launcher.instanceId == launcherId) {
                result = launcher
                break
            }
        }

        if (result == null) {
            Logger.log(TAG, "find launcher: $launcherId is null")
        }

        return result
    }

    /**
     * 提供自定义LOG处理接口
     */
    @Keep
    interface ILogger {

        fun onMessage(priority: Int, tag: String, msg: String)

        /**
         * Overload used when a throwable accompanies the message.
         */
        fun onMessage(priority: Int, tag: String, msg: String, throwable: Throwable)
    }
}
