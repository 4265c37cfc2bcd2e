package app.metrics

import app.unity.launcher.LauncherLog
import app.unity.launcher.MainDispatcher
import app.unity.launcher.StageChangeListener
import com.garvitor.unity3d.GameConstants
import com.garvitor.unity3d.UnityPlayBridge
import com.garvitor.unity3d.pref.GamePrefStatisticEntity
import org.json.JSONObject

/**
 * Records stage timestamps and frame-rate samples into entity, which is reported through
 * resultCallback.
 */
internal class FpsStatistics(id: Int, withFpsJob: Boolean) : StageChangeListener {
    private val launchInfo = buildLaunchInfo(id)
    internal val entity = GamePrefStatisticEntity()
    internal var frameStats = FrameStats()
    internal var stopped = false
    var resultCallback: ((String, String) -> Unit)? = null

    private var fpsJob: Runnable? = null

    init {
        if (withFpsJob) {
            // 每秒向游戏请求一次帧率信息
            fpsJob = Runnable {
                if (!stopped) {
                    UnityPlayBridge.callScript(launchInfo)
                }
                // The field is read on every run, so setting fpsJob to null (stages 0 and 128)
                // ends the loop after the current run.
                val runnable = fpsJob
                if (runnable != null) {
                    MainDispatcher.postToWorkerDelayed(runnable, 1000)
                }
            }
        }
    }

    /**
     * Stage values are single bits. 256 and 512 both finish cleanup, and other values are ignored.
     */
    override fun onStageChange(stage: Int) {
        when (stage) {
            0 -> fpsJob = null
            2 -> entity.engineBegin = System.currentTimeMillis()
            4 -> entity.engineEnd = System.currentTimeMillis()
            8 -> {
                entity.engineEnd = System.currentTimeMillis()
                startFpsJob()
            }
            16 -> entity.gameBegin = System.currentTimeMillis()
            32 -> {
                entity.gameEnd = System.currentTimeMillis()
                LauncherLog.logDebug("GamePrefStatistic", "begin fpsJob")
                if (fpsJob != null) {
                    // A delay of 0 starts the repeating request at once.
                    MainDispatcher.postToWorkerDelayed(fpsJob!!, 0)
                }
            }
            64 -> {
                entity.gameEnd = System.currentTimeMillis()
                startFpsJob()
            }
            128 -> {
                entity.cleanupBegin = System.currentTimeMillis()
                fpsJob = null
            }
            256, 512 -> {
                entity.cleanupEnd = System.currentTimeMillis()
                entity.caton = frameStats.lastFrameRate
                if (frameStats.jankCount > 0 && entity.gameBegin > 0) {
                    // The division by 1000 is integer division. A result of 0 skips averageFps, so
                    // there is no division by zero.
                    val totalTime = (System.currentTimeMillis() - frameStats.totalFrameTimeNanos - frameStats.minFrameTimeNanos) / 1000
                    if (totalTime > 0) {
                        entity.averageFps = ((frameStats.jankCount - frameStats.slowFrameCount) / totalTime).toInt()
                    }
                    entity.minFps = frameStats.targetFrameRate
                    entity.lowFpsDuration = frameStats.lastFrameTimeNanos
                }
                startFpsJob()
            }
        }
    }

    /**
     * Posts a one-off report, not the repeating job. Nothing is sent while jsonString or
     * resultCallback is null.
     */
    private fun startFpsJob() = MainDispatcher.postToWorker {
        val json = entity.getJsonString()
        val callback = resultCallback
        if (json != null && callback != null) {
            callback(GameConstants.STAT_PREF_EVENT_ID, json)
        }
    }

    fun recordFps(targetFps: Int, jankCount: Int) {
        // The first sample fixes the baseline slowFrameCount and the start time. If jankCount is
        // 0, the next sample sets them again.
        if (frameStats.slowFrameCount == 0) {
            frameStats.slowFrameCount = jankCount
            frameStats.minFrameTimeNanos = System.currentTimeMillis()
        }
        frameStats.jankCount = jankCount
        // Keeps the lowest target seen. It starts at Int.MAX_VALUE, so the first sample always
        // replaces it.
        if (targetFps < frameStats.targetFrameRate) {
            frameStats.targetFrameRate = targetFps
        }
        frameStats.frameIndex = targetFps
        // Each sample below 25 is counted and restamps the time. When fps recovers, the time since
        // the last low sample is added. For example, a low sample at 1000 and recovery at 3000 add
        // 2000.
        if (targetFps < 25) {
            frameStats.lastFrameRate++
            frameStats.maxFrameTimeNanos = System.currentTimeMillis()
        } else if (frameStats.maxFrameTimeNanos > 0) {
            frameStats.lastFrameTimeNanos += System.currentTimeMillis() - frameStats.maxFrameTimeNanos
            frameStats.maxFrameTimeNanos = 0
        }
    }

    private fun buildLaunchInfo(launcherId: Int) = JSONObject().run {
        put("launcher_id", launcherId)
        put("method", "getGameFpsInfo")
        toString()
    }
}
