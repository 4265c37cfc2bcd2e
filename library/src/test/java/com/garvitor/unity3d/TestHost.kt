/*
 * Helpers that run the Android side of a launcher test under Robolectric. drain() takes turns
 * idling the main looper and waiting on the launcher's worker, so work passed between the two
 * threads settles before a test reads state. launchInGameService() calls drain() after init. The
 * bind helpers make every bind to the eight game service classes return one binder from inside the
 * test process.
 */
package com.garvitor.unity3d

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import app.unity.launcher.MainDispatcher
import com.garvitor.unity3d.launcher.UnityMainProcessLauncher
import com.garvitor.unity3d.mul.service.UnityGameService1
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Android's part of a test: runs the main looper and the launcher's worker until both are idle, and
 * hands every game service bind the binder of the project's own service.
 */
object TestHost {
    /**
     * Three rounds let a main-to-worker-to-main chain of posts settle. Each round waits for a
     * no-op posted to the worker. The await result is ignored, so a stuck worker costs up to five
     * seconds per round rather than failing the test. The final idle runs main-thread work posted
     * by the last round.
     */
    fun drain() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            val latch = CountDownLatch(1)
            MainDispatcher.postToWorker { latch.countDown() }
            latch.await(5, TimeUnit.SECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The script calls sent to the engine for one launcher, oldest first. */
    fun scripts(launcherId: Int): List<JSONObject> =
        UnityPlayer.sentMessages.map { JSONObject(it[2]) }.filter { it.optInt("launcher_id", -1) == launcherId }

    /**
     * Launches in a game service as a host app does. The game script runs in the game process,
     * where only the service's launcher is known, so the host's launcher is not offered to it.
     */
    fun launchInGameService(activity: Activity, events: MutableList<String>, params: Map<String, Any?>): UnityMainProcessLauncher {
        val launcher = GameLauncherInstance.create(true) as UnityMainProcessLauncher
        launcher.setCallback(RecordingCallback(events, "sync-answer"))
        launcher.init(activity, params)
        activity.setContentView(launcher.getView())
        drain()
        // The launcher is removed only after drain, so the work queued by init ran while the
        // launcher was still listed.
        UnityLauncherManager.mLaunchers.remove(launcher)
        return launcher
    }

    /**
     * A real service instance built through Robolectric's lifecycle. Its onBind binder is handed
     * to all eight service classes.
     */
    fun bindGameServices(): UnityGameService1 {
        val service = Robolectric.buildService(UnityGameService1::class.java).create().get()
        handBindsTo(service.onBind(Intent()))
        return service
    }

    /** Every game service bind gets this binder. */
    fun handBindsTo(binder: IBinder?) {
        val app = RuntimeEnvironment.getApplication()
        // As on Android, unbinding does not report the connection as lost.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Class.forName throws if any of UnityGameService1 to UnityGameService8 is missing.
        for (i in 1..8) {
            val cls = Class.forName("com.garvitor.unity3d.mul.service.UnityGameService$i")
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, cls), binder)
        }
    }
}
