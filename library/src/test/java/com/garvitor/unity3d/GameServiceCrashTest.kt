/*
 * Runs a launcher in a game service and breaks it by disconnecting the service, by a binder whose
 * transactions fail, or by uncaught crashes under a crash-protect config. Every host callback is
 * recorded as a string in events, so each test asserts the exact sequence the host saw. The tests
 * also check freed slots, a stage back at 0 and, for restarts, the replayed script calls. launch
 * brings a launcher to a chosen stage by answering the script's start steps by hand. The last test
 * checks CrashProtectRules matching on its own.
 */
package com.garvitor.unity3d

import android.app.Activity
import android.os.Binder
import android.os.DeadObjectException
import android.os.Parcel
import app.gameprocess.pool.ServiceProcessManager
import app.process.callback.CrashProtectRules
import com.garvitor.unity3d.TestHost.drain
import com.garvitor.unity3d.launcher.UnityMainProcessLauncher
import com.garvitor.unity3d.mul.GameServiceCrashHandler
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameServiceCrashTest {
    private val events = mutableListOf<String>()

    /**
     * Each step runs only above its threshold: stage 2 stops after init, 16 adds runtime success
     * and start, and 32 adds game success.
     */
    private fun launch(params: Map<String, Any?>, stage: Int): UnityMainProcessLauncher {
        TestHost.bindGameServices()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val launcher = TestHost.launchInGameService(activity, events, params)
        if (stage > 2) UnityPlayBridge.onStartRuntimeSuccess(launcher.instanceId)
        drain()
        if (stage > 4) launcher.start(activity, mapOf("level" to 1))
        drain()
        if (stage > 16) UnityPlayBridge.onStartGameSuccess(launcher.instanceId)
        drain()
        return launcher
    }

    /** The old game process is gone: only the service launcher now held by the process is known. */
    private fun dropDeadProcessLaunchers() {
        // The live launcher is the one the game-process helper holds after the restart.
        val live = app.gameprocess.pool.UnityMultipleProcessHelper.instance.getLauncher()
        UnityLauncherManager.mLaunchers.removeAll { it !== live }
    }

    @Test
    fun disconnectEndsTheLaunchByStage() {
        // Stage 2 with auto_restart still fails init with 102. Stage 16 fails start after init
        // succeeded, and stage 32 fails exit after both succeeded, as the expected list reads in
        // order.
        for ((stage, params) in listOf(2 to mapOf("auto_restart" to true), 16 to emptyMap<String, Any?>(), 32 to emptyMap())) {
            val launcher = launch(params + ("gameName" to "g5"), stage)
            launcher.onServiceDisconnected(null)
            drain()
            // The slot is freed at every stage.
            assertFalse(ServiceProcessManager.usedSlots.contains(launcher.serviceId))
            assertEquals(0, launcher.stage.get())
        }
        assertEquals(
            listOf(
                "onInitFailure 102 Game Service Crash", "onInitSuccess", "onStartFailure 102 Game Service Crash",
                "onInitSuccess", "onStartSuccess", "onExitFailure 102 Game Service Crash"
            ), events
        )
    }

    @Test
    fun autoRestartRebindsReplaysStartAndAnswersExtendMessage() {
        val launcher = launch(mapOf("gameName" to "g5", "auto_restart" to true), 32)
        val id = launcher.instanceId
        UnityPlayBridge.onGameReady(id)
        // This cached callback payload must survive the restart, since the extend-message request
        // after it is answered from it.
        launcher.sendMessage("hg.getGameExtendMsg.callback", mapOf("jsonData" to "cached"), 9)
        drain()
        launcher.onServiceDisconnected(null)
        drain()
        dropDeadProcessLaunchers()
        // The restart replays startRuntime, then startGame after runtime success, without the host
        // calling init or start again.
        assertEquals("startRuntime", TestHost.scripts(id).last().getString("method"))
        UnityPlayBridge.onStartRuntimeSuccess(id)
        drain()
        assertEquals("startGame", TestHost.scripts(id).last().getString("method"))
        UnityPlayBridge.onStartGameSuccess(id)
        UnityPlayBridge.onGameReady(id)
        drain()
        UnityPlayBridge.callApp(id, """{"method":"callBusiness","params":{"type":"hg.getGameExtendMsg","body":{}}}""")
        drain()
        val stat = JSONObject(events.last().removePrefix("onReportStatistic 20027425 "))
        // Apart from the statistic the host sees nothing new: the replayed successes and the
        // second ready are not reported again.
        assertEquals(listOf("onInitSuccess", "onStartSuccess", "onReady"), events.dropLast(1))
        // Expected fields: function sp_restart, from 102, stage 32, first restart, error 0, game
        // g5.
        assertEquals("sp_restart 102 32 1 0 g5", listOf("function_id", "from", "stage", "times", "errorCode", "gid").joinToString(" ") { stat.get(it).toString() })
        val reply = TestHost.scripts(id).last().getJSONObject("params")
        assertEquals("hg.getGameExtendMsg.callback", reply.getString("type"))
        assertEquals("cached", reply.getJSONObject("body").getString("jsonData"))
    }

    @Test
    fun restartsAtMostTwice() {
        val launcher = launch(mapOf("gameName" to "g5", "auto_restart" to true), 32)
        // The first two disconnects restart silently; the third ends with onExitFailure 102.
        repeat(3) {
            launcher.onServiceDisconnected(null)
            drain()
        }
        assertEquals(listOf("onInitSuccess", "onStartSuccess", "onExitFailure 102 Game Service Crash"), events)
    }

    @Test
    fun transferErrorFailsInitOrStartWith103() {
        TestHost.handBindsTo(object : Binder() {
            // Every transaction fails, so init already ends with 103.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw DeadObjectException()
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TestHost.launchInGameService(activity, events, mapOf("gameName" to "g5"))
        assertEquals(listOf("onInitFailure 103 Game Process transfer error"), events)
        // Only start's startGame fails.
        val service = TestHost.bindGameServices().onBind(null)!!
        TestHost.handBindsTo(object : Binder() {
            // Other transaction codes go on to the real service binder.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
                if (code == 2) throw DeadObjectException() else service.transact(code, data, reply, flags)
        })
        events.clear()
        val launcher = TestHost.launchInGameService(activity, events, mapOf("gameName" to "g5"))
        UnityPlayBridge.onStartRuntimeSuccess(launcher.instanceId)
        drain()
        launcher.start(activity, mapOf("level" to 1))
        drain()
        assertEquals(listOf("onInitSuccess", "onStartFailure 103 Game Process transfer error"), events)
    }

    @Test
    fun crashProtectConfigTravelsToGameProcessAndOnlyUnprotectedCrashesReachHost() {
        val config = """{"items":[{"stackIndex":0,"codeLine":{"declaringClass":"game.Script","methodName":"tick","fileName":"x"}}]}"""
        GameServiceCrashHandler.setCrashProtectConfig(object : GameServiceCrashHandler.IGameCrashProtectConfigProvider {
            override fun getConfig() = config
        })
        // The default handler is cleared so the one read below is the handler the service
        // installs.
        Thread.setDefaultUncaughtExceptionHandler(null)
        val launcher = launch(mapOf("gameName" to "g5"), 32)
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(config, start.getStringExtra("crashProtect"))
        // The service is created by hand and given the recorded start intent, as the system would.
        Robolectric.buildService(com.garvitor.unity3d.mul.service.UnityGameService1::class.java).create().get()
            .onStartCommand(start, 0, 1)
        drain()
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        handler.uncaughtException(Thread("game"), RuntimeException("protected").apply {
            stackTrace = arrayOf(StackTraceElement("game.Script", "tick", "Script.java", 1))
        })
        drain()
        // The crash matched the item at frame 0, so events still hold only launch's two successes.
        assertEquals(2, events.size)
        handler.uncaughtException(Thread("game"), RuntimeException("not protected"))
        drain()
        // An unprotected crash reports 101, unlike the 102 of a disconnect, and resets the stage.
        assertEquals("onExitFailure 101 Game Service Crash", events.last())
        assertEquals(0, launcher.stage.get())
        // Cleared so later launches carry no crashProtect extra.
        GameServiceCrashHandler.crashProtectConfigProvider = null
    }

    @Test
    fun protectRulesMatchFrameMessageAndThread() {
        fun crash(message: String?, vararg frames: Pair<String, String>) = RuntimeException(message).apply {
            stackTrace = frames.map { StackTraceElement(it.first, it.second, "F.java", 1) }.toTypedArray()
        }
        val rules = CrashProtectRules.instance
        rules.updateConfig("""{"onlyProtectMainThread":true,"items":[{"stackIndex":1,"codeLine":{"declaringClass":"a.B","methodName":"m","fileName":"-"},"errorMessage":"boom"}]}""")
        drain()
        // Matches on main thread, message boom and a.B.m at frame index 1; the differing file
        // names do not stop the match.
        assertTrue(rules.shouldProtect(true, crash("boom", "x.Y" to "z", "a.B" to "m")))
        // The same crash off the main thread is not protected, because of onlyProtectMainThread.
        assertFalse(rules.shouldProtect(false, crash("boom", "x.Y" to "z", "a.B" to "m")))
        assertFalse(rules.shouldProtect(true, crash("other", "x.Y" to "z", "a.B" to "m")))
        // With one frame there is no index 1, so there is no match.
        assertFalse(rules.shouldProtect(true, crash("boom", "a.B" to "m")))
        assertFalse(rules.shouldProtect(true, crash("boom", "x.Y" to "z", "a.B" to "n")))
        val dialog = arrayOf("q" to "q", "q" to "q", "q" to "q", "q" to "q", "android.app.AlertDialog\$Builder" to "show")
        // An AlertDialog.Builder.show frame at index 4 is protected with no configured item and a
        // null message.
        assertTrue(rules.shouldProtect(true, crash(null, *dialog)))
        rules.updateConfig("{}")
        drain()
        // With an empty config the thread limit is gone, so the same crash off the main thread is
        // protected.
        assertTrue(rules.shouldProtect(false, crash(null, *dialog)))
    }
}
