/*
 * Decides whether an uncaught throwable should be swallowed instead of crashing the process, by
 * matching it against rules parsed from JSON plus one built-in rule. updateConfig parses on a
 * worker thread and replaces the config shared in the companion object. shouldProtect reads that
 * config, applies its main-thread-only restriction, then tests the configured items followed by
 * the defaults, each against the throwable's message and a single stack frame.
 */
package app.process.callback

import app.unity.launcher.MainDispatcher
import com.google.gson.Gson
import com.garvitor.unity3d.mul.security.CrashInfoCodeLine
import com.garvitor.unity3d.mul.security.GameCrashProtectConfig
import com.garvitor.unity3d.mul.security.GameCrashProtectItem

class CrashProtectRules {

    companion object {
        val instance = CrashProtectRules()
        private var config : GameCrashProtectConfig? = null
        /**
         * Appended after any configured items in shouldProtect, so this rule is checked even
         * before a config has loaded.
         */
        private val defaultItems: ArrayList<GameCrashProtectItem> = arrayListOf(
            GameCrashProtectItem(4, CrashInfoCodeLine("android.app.AlertDialog\$Builder", "show", ""))
        )

        private fun parseConfig(json: String) {
            // A config that fails to parse leaves the previous one in place
            runCatching {
                val parsed: GameCrashProtectConfig = Gson().fromJson(json, GameCrashProtectConfig::class.java)
                config = parsed
            }
        }

    }

    fun updateConfig(json: String){
        MainDispatcher.postToWorker{
            parseConfig(json)
        }
    }

    fun shouldProtect(isMainThread: Boolean, throwable: Throwable): Boolean {

        // Read once so the null check and the item list use the same config even if a worker
        // replaces it during the call.
        val currentConfig = config
        if (!isMainThread && currentConfig != null && currentConfig.onlyProtectMainThread) {
            return false
        }

        val msgInCrash = throwable.message
        val stackTrace = throwable.stackTrace

        val items = ArrayList<GameCrashProtectItem>()
        currentConfig?.items?.let { items.addAll(it) }
        items.addAll(defaultItems)

        for (item in items) {
            if (matches(stackTrace, item, msgInCrash))
                return true
        }
        return false
    }

    private fun matches(stackTrace: Array<StackTraceElement>, item: GameCrashProtectItem, msgInCrash: String?): Boolean {
        try {
            // A null errorMessage matches any message; otherwise equality is exact, so a throwable
            // with a null message fails a rule whose errorMessage is "x".
            if (item.errorMessage != null && item.errorMessage != msgInCrash) {
                return false
            }
            val stack = stackTrace[item.stackIndex]
            val codeLine = item.codeLine
            // Either the class name or the file name is enough, but the method name must match as
            // well.
            if (stack != null
                && (codeLine.declaringClass == stack.className || codeLine.fileName == stack.fileName)
                && codeLine.methodName == stack.methodName) {
                return true
            }
        } catch (e: Throwable) {
            // e.g. stack index out of range: treated as no match
        }
        return false
    }

}
