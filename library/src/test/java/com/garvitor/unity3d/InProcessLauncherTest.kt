package com.garvitor.unity3d

import android.app.Activity
import android.os.Looper
import app.unity.launcher.MainDispatcher
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InProcessLauncherTest {

    @Test
    fun initSendsStartRuntimeAndReportsInitSuccess() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val launcher = GameLauncherInstance.create(false)
        launcher.setCallback(RecordingCallback(events))

        launcher.init(activity, mapOf("gameName" to "g1"))
        activity.setContentView(launcher.getView())
        drain()

        val json = TestHost.scripts(launcher.instanceId).last()
        assertEquals("startRuntime", json.getString("method"))
        assertEquals("g1", json.getJSONObject("params").getString("gameName"))

        UnityPlayBridge.onStartRuntimeSuccess(launcher.instanceId)
        drain()
        assertEquals(listOf("onInitSuccess"), events)
    }

    fun drain() {
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idle()
            val latch = CountDownLatch(1)
            MainDispatcher.postToWorker { latch.countDown() }
            latch.await(5, TimeUnit.SECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
