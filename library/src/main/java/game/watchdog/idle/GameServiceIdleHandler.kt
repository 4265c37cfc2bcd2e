package game.watchdog.idle

import android.os.Build
import android.os.Looper
import android.os.MessageQueue
import app.unity.launcher.LauncherLog
import com.unity3d.player.RefUtils

/**
 * Registers itself on the main queue when built and runs action once, the next time the main thread
 * goes idle.
 */
class GameServiceIdleHandler(private val action: Runnable) : MessageQueue.IdleHandler {

    companion object {
        @Deprecated("")
        private var cachedQueue: MessageQueue? = null

        // Looked up lazily; a failed lookup is tried again on the next access
        val mainQueue: MessageQueue?
            get() {
                if (cachedQueue == null) {
                    // Looper.getQueue() is public from API 23; older versions read the mQueue
                    // field by reflection.
                    cachedQueue = if (Build.VERSION.SDK_INT >= 23) {
                        Looper.getMainLooper().queue
                    } else {
                        try {
                            RefUtils.getFieldValue(
                                Looper.getMainLooper(),
                                "mQueue"
                            ) as MessageQueue
                        } catch (e: Throwable) {
                            LauncherLog.logErrorWithCause("GameServiceIdleHandler", "init", e)
                            null
                        }
                    }
                }
                return cachedQueue
            }
    }

    init {
        // If the queue lookup failed, this handler is never registered and action never runs.
        mainQueue?.addIdleHandler(this)
    }
    override fun queueIdle(): Boolean {
        LauncherLog.logDebug("GameServiceIdleHandler", "run action")
        action.run()
        // Returning false removes this handler after a single run.
        return false
    }
}
