/*
 * Records how long each launcher stage takes in a GamePrefStatisticEntity and, when built with an
 * fps job, asks the game for frame-rate info once a second. onStageChange maps stage bit values to
 * timestamps. Stage 32 starts the polling loop, and stages 0 and 128 end it by clearing fpsJob.
 * Stages 8, 64, 256 and 512 post a report. recordFps gathers samples in frameStats, which stage
 * 256/512 turns into average, minimum and low-fps figures. Reports are built on the worker and
 * handed to resultCallback.
 */
package app.metrics

import app.unity.launcher.LauncherLog
import app.unity.launcher.MainDispatcher
import app.unity.launcher.StageChangeListener
import com.garvitor.unity3d.GameConstants
import com.garvitor.unity3d.UnityPlayBridge
import com.garvitor.unity3d.pref.GamePrefStatisticEntity
import org.json.JSONObject

internal class FpsStatistics(id: Int, withFpsJob: Boolean) : StageChangeListener {
    /**
     * Built once, at construction, so every poll sends the same JSON string.
     */
    private val fpsInfoRequest = buildFpsInfoRequest(id)
    internal val entity = GamePrefStatisticEntity()
    internal var frameStats = FrameStats()
    /**
     * Only skips the script call; the loop keeps rescheduling itself while stopped is true.
     */
    internal var stopped = false
    /**
     * Takes the event id and the report JSON; if it is null when a report runs, that report is
     * dropped.
     */
    var resultCallback: ((String, String) -> Unit)? = null

    private var fpsJob: Runnable? = null

    init {
        if (withFpsJob) {
            // 每秒向游戏请求一次帧率信息
            fpsJob = Runnable {
                if (!stopped) {
                    UnityPlayBridge.callScript(fpsInfoRequest)
                }
                // fpsJob is read on every run, so clearing it at stage 0 or 128 ends the loop
                // after the run already posted.
                val runnable = fpsJob
                if (runnable != null) {
                    MainDispatcher.postToWorkerDelayed(runnable, 1000)
                }
            }
        }
    }

    override fun onStageChange(stage: Int) {
        when (stage) {
            0 -> fpsJob = null
            2 -> entity.engineBegin = System.currentTimeMillis()
            4 -> entity.engineEnd = System.currentTimeMillis()
            8 -> {
                entity.engineEnd = System.currentTimeMillis()
                postReport()
            }
            16 -> entity.gameBegin = System.currentTimeMillis()
            32 -> {
                entity.gameEnd = System.currentTimeMillis()
                LauncherLog.logDebug("GamePrefStatistic", "begin fpsJob")
                if (fpsJob != null) {
                    MainDispatcher.postToWorkerDelayed(fpsJob!!, 0)
                }
            }
            64 -> {
                entity.gameEnd = System.currentTimeMillis()
                postReport()
            }
            128 -> {
                entity.cleanupBegin = System.currentTimeMillis()
                fpsJob = null
            }
            256, 512 -> {
                entity.cleanupEnd = System.currentTimeMillis()
                entity.caton = frameStats.lowFpsCount
                // Without samples or a game start time, the fps fields keep their old values, but
                // the report is still posted.
                if (frameStats.frameCount > 0 && entity.gameBegin > 0) {
                    // Whole seconds of unpaused play since the first sample, e.g. now 70000,
                    // paused 5000, first sample 10000 gives 55.
                    val elapsedSeconds = (System.currentTimeMillis() - frameStats.pausedMillis - frameStats.firstSampleMillis) / 1000
                    // Guards the division below when less than one second has passed.
                    if (elapsedSeconds > 0) {
                        // E.g. frames 3300 minus baseline 100 over 55 s gives 58 after integer
                        // division.
                        entity.averageFps = ((frameStats.frameCount - frameStats.firstFrameCount) / elapsedSeconds).toInt()
                    }
                    entity.minFps = frameStats.minFps
                    entity.lowFpsDuration = frameStats.lowFpsDurationMillis
                }
                postReport()
            }
        }
    }

    /**
     * The JSON is built when the worker runs, not at the call, and a null JSON is skipped.
     */
    private fun postReport() = MainDispatcher.postToWorker {
        val json = entity.getJsonString()
        val callback = resultCallback
        if (json != null && callback != null) {
            callback(GameConstants.STAT_PREF_EVENT_ID, json)
        }
    }

    fun recordFps(fps: Int, frameCount: Int) {
        // The first sample fixes the baseline firstFrameCount and the start time. If frameCount is
        // 0, the next sample sets them again.
        if (frameStats.firstFrameCount == 0) {
            frameStats.firstFrameCount = frameCount
            frameStats.firstSampleMillis = System.currentTimeMillis()
        }
        frameStats.frameCount = frameCount
        // Keeps the lowest fps seen. It starts at Int.MAX_VALUE, so the first sample always
        // replaces it.
        if (fps < frameStats.minFps) {
            frameStats.minFps = fps
        }
        frameStats.lastFps = fps
        // Each low sample moves lowFpsSinceMillis forward, so with lows at 1000 and 2000 ms and
        // recovery at 3000 ms, only 1000 ms is added.
        if (fps < 25) {
            frameStats.lowFpsCount++
            frameStats.lowFpsSinceMillis = System.currentTimeMillis()
        } else if (frameStats.lowFpsSinceMillis > 0) {
            frameStats.lowFpsDurationMillis += System.currentTimeMillis() - frameStats.lowFpsSinceMillis
            frameStats.lowFpsSinceMillis = 0
        }
    }

    /**
     * Request naming this launcher's id and the getGameFpsInfo method, serialized for callScript.
     */
    private fun buildFpsInfoRequest(launcherId: Int) = JSONObject().run {
        put("launcher_id", launcherId)
        put("method", "getGameFpsInfo")
        toString()
    }
}
