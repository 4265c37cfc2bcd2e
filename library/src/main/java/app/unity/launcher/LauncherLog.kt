package app.unity.launcher

import android.util.Log
import com.garvitor.unity3d.UnityLauncherManager
import kotlin.jvm.JvmStatic

/**
 * 启动器日志工具类
 * 优先交给 UnityLauncherManager 提供的 logger，未设置时输出到 Logcat
 */
object LauncherLog {

    /**
     * 格式化日志消息
     *
     * @param message 原始消息
     * @param args 格式化参数
     * @return 格式化后的消息，格式化失败时返回原始消息
     */
    private fun format(message: String, vararg args: Any?): String {
        // Formatting is skipped when no args are given, so a message containing a literal '%'
        // passes through untouched. A bad pattern or mismatched args prints the stack trace and
        // falls back to the raw message, so logging never throws.
        return try {
            if (args.isNotEmpty()) {
                String.format(message, *args)
            } else {
                message
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            message
        }
    }

    /**
     * 调试日志（DEBUG 级别）
     *
     * @param tag 标签
     * @param message 日志消息
     * @param args 格式化参数
     */
    @JvmStatic
    fun logDebug(tag: String, message: String, vararg args: Any?) {
        val formattedMessage = format(message, *args)

        // The logger is looked up on every call, so installing or clearing it takes effect with
        // the next message.
        val logger = UnityLauncherManager.getLogger()
        if (logger == null) {
            Log.d(tag, formattedMessage)
        } else {
            logger.onMessage(Log.DEBUG, tag, formattedMessage)
        }
    }

    /**
     * 信息日志（INFO 级别）
     *
     * @param tag 标签
     * @param message 日志消息
     * @param args 格式化参数
     */
    @JvmStatic
    fun logInfo(tag: String, message: String, vararg args: Any?) {
        val formattedMessage = format(message, *args)

        val logger = UnityLauncherManager.getLogger()
        if (logger == null) {
            Log.i(tag, formattedMessage)
        } else {
            logger.onMessage(Log.INFO, tag, formattedMessage)
        }
    }

    /**
     * 警告日志（WARN 级别）
     *
     * @param tag 标签
     * @param message 日志消息
     * @param args 格式化参数
     */
    @JvmStatic
    fun logWarn(tag: String, message: String, vararg args: Any?) {
        val formattedMessage = format(message, *args)

        val logger = UnityLauncherManager.getLogger()
        if (logger == null) {
            Log.w(tag, formattedMessage)
        } else {
            logger.onMessage(Log.WARN, tag, formattedMessage)
        }
    }

    /**
     * 错误日志（ERROR 级别）
     *
     * @param tag 标签
     * @param message 日志消息
     * @param args 格式化参数
     */
    @JvmStatic
    fun logError(tag: String, message: String, vararg args: Any?) {
        val formattedMessage = format(message, *args)

        val logger = UnityLauncherManager.getLogger()
        if (logger == null) {
            Log.e(tag, formattedMessage, null)
        } else {
            logger.onMessage(Log.ERROR, tag, formattedMessage)
        }
    }

    /**
     * 错误日志（ERROR 级别）- 带异常
     *
     * @param tag 标签
     * @param message 日志消息
     * @param th 异常
     * @param args 格式化参数
     */
    @JvmStatic
    fun logErrorWithCause(tag: String, message: String, th: Throwable?, vararg args: Any?) {
        val formattedMessage = format(message, *args)

        val logger = UnityLauncherManager.getLogger()
        if (logger == null) {
            Log.e(tag, formattedMessage, th)
        } else {
            // A null cause uses the three-argument overload, so the logger never receives a null
            // Throwable.
            if (th == null) {
                logger.onMessage(Log.ERROR, tag, formattedMessage)
            } else {
                logger.onMessage(Log.ERROR, tag, formattedMessage, th)
            }
        }
    }
}
