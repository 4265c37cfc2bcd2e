/*
 * Repeats GameServiceManager.checkProcessAlive. start registers a one-shot idle handler, which
 * posts the check to a worker. That worker calls start again 30 seconds later, and the cycle stops
 * once stop clears running.
 */
package game.watchdog.idle

import app.unity.launcher.LauncherLog
import app.unity.launcher.MainDispatcher
import com.garvitor.unity3d.mul.service.GameServiceManager

class IdleWatchDog {
    @Volatile
    private var running = false
    private var idleHandler : GameServiceIdleHandler? = null

    fun start() {
        running = true
        // A non-null idleHandler means a registration is already pending, so repeated start calls
        // add no second one.
        if (idleHandler == null && running) {
            idleHandler = GameServiceIdleHandler(Runnable {
                scheduleCheck()
                idleHandler = null
            })
        }
    }

    fun stop() {
        idleHandler?.let {
            GameServiceIdleHandler.mainQueue?.removeIdleHandler(it)
        }
        idleHandler = null
        running = false
        LauncherLog.logDebug("WatchDog", "onStop")
    }

    private fun scheduleCheck() {
        MainDispatcher.postToWorker {
            // Skips the check if stop ran between the idle callback and this worker task.
            if (!running)
                return@postToWorker
            GameServiceManager.checkProcessAlive()
            MainDispatcher.postToWorkerDelayed({
                if (running) start()
            }, 30 * 1000L)
        }
    }
}
