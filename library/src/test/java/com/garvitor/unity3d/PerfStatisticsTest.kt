/*
 * Checks the frame-rate statistics end to end. The in-process launcher asks the game for
 * getGameFpsInfo about once a second while the game runs, but not while paused. FpsStatistics
 * turns the samples into a JSON report, and the host receives that report through
 * onReportStatistic on exit; the service launcher's report also carries bind timing. advance()
 * moves the main looper's fake clock and then drains, which is what fires the periodic asks.
 */
package com.garvitor.unity3d

import android.app.Activity
import android.os.Looper
import app.metrics.FpsStatistics
import com.garvitor.unity3d.launcher.AbsUnityGameLauncher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PerfStatisticsTest {

    private fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        TestHost.drain()
    }

    @Test
    fun inProcessGameIsAskedForFpsAndReportedOnExit() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val launcher = GameLauncherInstance.create(false)
        val id = launcher.instanceId
        launcher.setCallback(RecordingCallback(events))
        // prefStatisticEnable in the init params turns the statistic on for this launch.
        launcher.init(activity, mapOf("gameName" to "g1", "prefStatisticEnable" to true))
        activity.setContentView(launcher.getView())
        advance(10)
        UnityPlayBridge.onStartRuntimeSuccess(id)
        advance(10)
        launcher.start(activity, mapOf())
        advance(10)
        UnityPlayBridge.onStartGameSuccess(id)
        TestHost.drain()
        // Counts the getGameFpsInfo scripts sent to this launcher so far.
        val asks = { TestHost.scripts(id).count { it.optString("method") == "getGameFpsInfo" } }
        val reply = { fps: Int, frames: Int ->
            UnityPlayBridge.callApp(id, """{"method":"getGameFpsInfo","params":{"fps":$fps,"frameCount":$frames}}""")
            advance(1000)
        }
        reply(90, 100)
        reply(72, 170)
        // One ask follows the game start and one more follows each reply after a second, so two
        // replies make three.
        assertEquals(3, asks())
        launcher.onPause()
        // While paused, three fake seconds bring no ask; after resume, one second brings the
        // fourth.
        advance(3000)
        Thread.sleep(30)
        assertEquals(3, asks())
        launcher.onResume()
        advance(1000)
        assertEquals(4, asks())
        launcher.onPause()
        Thread.sleep(30)
        launcher.onResume()
        // Pauses are timed on the real clock, and both add to the paused time.
        assertTrue((launcher as AbsUnityGameLauncher).perfStatistic!!.frameStats.pausedMillis >= 60)
        reply(90, 260)
        launcher.exit()
        advance(10)
        UnityPlayBridge.onExitGameSuccess(id)
        advance(10)
        val report = events.single { it.startsWith("onReportStatistic") }.split(" ", limit = 3)
        // The event name is the second space-separated part of the recorded entry, and the JSON is
        // the rest.
        assertEquals("20027425", report[1])
        val json = JSONObject(report[2])
        val times = listOf("engineBegin", "engineEnd", "gameBegin", "gameEnd", "cleanupBegin", "cleanupEnd").map { json.getLong(it) }
        // The six phase timestamps are recorded in order, so sorting leaves them unchanged.
        assertEquals(times.sorted(), times)
        assertTrue(times[0] > 0)
        // The lowest of the samples 90, 72 and 90.
        assertEquals(72, json.getInt("minFps"))
        assertEquals(0, json.getInt("caton"))
        assertEquals(0L, json.getLong("caton_time"))
        assertTrue(json.has("frame_rate"))
    }

    @Test
    fun fpsArithmeticAndReportOnlyWithCallback() {
        val reports = mutableListOf<String>()
        // These stage changes start the statistic; only the last change, made after resultCallback
        // is set, produces a report.
        val stat = FpsStatistics(0, false)
        stat.onStageChange(16)
        stat.onStageChange(256)
        TestHost.drain()
        stat.recordFps(60, 100)
        stat.recordFps(20, 150)
        stat.recordFps(18, 180)
        // Moves the start of the low-fps stretch two seconds back, so it lasts about 2000 ms when
        // fps recovers to 60.
        stat.frameStats.lowFpsSinceMillis -= 2000
        stat.recordFps(60, 250)
        // Ten seconds since the first sample minus 5 s paused leaves 5 s, so 150 frames (250 minus
        // 100) give a frame_rate of 30.
        stat.frameStats.firstSampleMillis -= 10_000
        stat.frameStats.pausedMillis = 5_000
        stat.resultCallback = { _, json -> reports += json }
        stat.onStageChange(512)
        TestHost.drain()
        val json = JSONObject(reports.single())
        assertEquals(18, json.getInt("minFps"))
        assertEquals(2, json.getInt("caton"))
        assertTrue(json.getLong("caton_time") in 2000..2999)
        assertEquals((250 - 100) / 5, json.getInt("frame_rate"))
    }

    @Test
    fun gameServiceFpsAndBindTimingReachTheHostReport() {
        // The service launcher's report also carries bindBegin and bindEnd, with bindBegin
        // positive and not after bindEnd.
        TestHost.bindGameServices()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val launcher = TestHost.launchInGameService(activity, events, mapOf("gameName" to "g2", "prefStatisticEnable" to true))
        val id = launcher.instanceId
        UnityPlayBridge.onStartRuntimeSuccess(id)
        TestHost.drain()
        launcher.start(activity, mapOf())
        TestHost.drain()
        UnityPlayBridge.onStartGameSuccess(id)
        TestHost.drain()
        UnityPlayBridge.callApp(id, """{"method":"getGameFpsInfo","params":{"fps":33,"frameCount":50}}""")
        TestHost.drain()
        launcher.exit()
        TestHost.drain()
        UnityPlayBridge.onExitGameSuccess(id)
        TestHost.drain()
        val json = JSONObject(events.single { it.contains("bindBegin") }.split(" ", limit = 3)[2])
        assertEquals(33, json.getInt("minFps"))
        assertTrue(json.getLong("bindBegin") in 1..json.getLong("bindEnd"))
    }
}
