/*
 * Handles a broadcast whose boolean extra "forceStop" is true by posting the shared helper's
 * killProcess call to the main thread. Any other broadcast is only logged.
 */
package app.process.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.gameprocess.pool.UnityMultipleProcessHelper
import app.unity.launcher.LauncherLog
import app.unity.launcher.MainDispatcher

open class ForceStopReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or a missing extra counts as false.
        val isForceStop = intent?.getBooleanExtra("forceStop", false) ?: false
        LauncherLog.logDebug("BaseUnityProcessReceiver", "onReceive isForceStop:$isForceStop")
        if (isForceStop) {
            MainDispatcher.runOnMainThread(::forceStopProcess)
        }
    }


    companion object {
        fun forceStopProcess() {
            UnityMultipleProcessHelper.instance.killProcess()
        }
    }
}
