/*
 * Hosts the game runtime. onCreate registers a low-memory callback and initialises the shared
 * UnityMultipleProcessHelper with a FakeUnityActivity that wraps this service. Each bind creates a
 * new GameLauncherBinder, applies any crashProtect string from the intent to CrashProtectRules,
 * and makes that binder the crash handler's reporter, so the most recent bind receives crash
 * reports. A start command also applies crashProtect, and the service asks not to be recreated
 * after being killed.
 */
package app.process.bridge

import android.app.Service
import android.content.ComponentCallbacks
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.IBinder
import android.os.Process
import app.gameprocess.pool.UnityMultipleProcessHelper
import app.process.callback.CrashProtectRules
import app.process.callback.GameProcessCrashHandler
import app.surface.FakeUnityActivity
import app.unity.launcher.LauncherLog
import com.garvitor.unity3d.UnityPlayBridge

/**
 * game process entry
 */
abstract class UnityGameService : Service() {

    /**
     * Its reporter is reassigned on every bind.
     */
    @JvmField
    val crashHandler = GameProcessCrashHandler()

    override fun onCreate() {
        super.onCreate()
        LauncherLog.logDebug("UnityGameProcess", "create service and PID =  ${Process.myPid()} and mainThreadId = ${Thread.currentThread().id}")
        application.registerComponentCallbacks(LowMemoryCallbacks())
        UnityMultipleProcessHelper.instance.init(FakeUnityActivity(this@UnityGameService))
    }

    override fun onBind(intent: Intent?): IBinder? {
        LauncherLog.logDebug("UnityGameProcess", "call bindService and PID =  ${Process.myPid()}")
        val binder = GameLauncherBinder()
        intent?.getStringExtra("crashProtect")?.let { CrashProtectRules.instance.updateConfig(it) }
        crashHandler.reporter = binder
        return binder
    }

    override fun unbindService(conn: ServiceConnection) {
        LauncherLog.logDebug("UnityGameProcess", "unbindService service and PID =  ${Process.myPid()}")
        super.unbindService(conn)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LauncherLog.logDebug("UnityGameProcess", "onStartCommand service and PID =  ${Process.myPid()}")
        intent?.getStringExtra("crashProtect")?.let { CrashProtectRules.instance.updateConfig(it) }
        // If the system kills the process, the service is not restarted until something starts it
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        LauncherLog.logDebug("UnityGameProcess", "onDestroy service and PID =  ${Process.myPid()} isPlayerInit : ${UnityPlayBridge.isPlayerInit()}")
        super.onDestroy()
    }

    class LowMemoryCallbacks : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            // This is required by the interface.
        }

        /**
         * Passes low memory to the Unity player when the helper has one. Otherwise run {} just
         * returns Unit.
         */
        override fun onLowMemory() = UnityMultipleProcessHelper.instance.getUnityPlayer()?.lowMemory()?:run {}
    }

}
