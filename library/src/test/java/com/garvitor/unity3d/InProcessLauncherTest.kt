/*
 * Drives the launcher from GameLauncherInstance.create(false), whose view is a UnityPlayer shared
 * across launches, from the host side and fakes the game's replies through UnityPlayBridge. Each
 * host call is checked as a CallScript message in UnityPlayer.sentMessages or TestHost.scripts.
 * Each game reply is checked as an entry that RecordingCallback appends to events. Replies and
 * callbacks are posted, so every step is followed by drain() before anything is asserted. The
 * launcher's stage decides which calls take effect, and every exit path ends it at 0.
 */
package com.garvitor.unity3d

import android.app.Activity
import android.view.ViewGroup
import app.unity.launcher.LauncherLog
import com.garvitor.unity3d.TestHost.drain
import com.garvitor.unity3d.launcher.AbsUnityGameLauncher
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class InProcessLauncherTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh activity and an empty events
     * list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()

    @Test
    fun launchRunsFromInitToExitOnTheSharedPlayer() {
        val launcher = GameLauncherInstance.create(false)
        launcher.setCallback(RecordingCallback(events))

        launcher.init(activity, mapOf("gameName" to "g1"))
        activity.setContentView(launcher.getView())
        drain()

        // sentMessages is shared by every launcher and test, so this takes the last entry whose
        // JSON carries this launcher_id. Each entry holds the target object, the method and the
        // JSON text.
        val sent = UnityPlayer.sentMessages.last { JSONObject(it[2]).optInt("launcher_id") == launcher.instanceId }
        assertEquals("GameEngine", sent[0])
        assertEquals("CallScript", sent[1])
        val json = JSONObject(sent[2])
        assertEquals("startRuntime", json.getString("method"))
        assertEquals(launcher.instanceId, json.getInt("launcher_id"))
        assertEquals("g1", json.getJSONObject("params").getString("gameName"))

        // Stands in for the game's reply to startRuntime; it makes the launcher ready, which
        // reports onInitSuccess.
        UnityPlayBridge.onStartRuntimeSuccess(launcher.instanceId)
        drain()
        launcher.start(activity, mapOf("level" to 2))
        drain()
        // The map given to start is sent unchanged as the params of the startGame script.
        assertEquals("""{"level":2}""", script(launcher, "startGame").getJSONObject("params").toString())
        UnityPlayBridge.onStartGameSuccess(launcher.instanceId)
        UnityPlayBridge.onGameReady(launcher.instanceId)
        drain()
        launcher.exit()
        drain()
        script(launcher, "exitGame")
        UnityPlayBridge.onExitGameSuccess(launcher.instanceId)
        drain()
        assertEquals(listOf("onInitSuccess", "onStartSuccess", "onReady", "onExitSuccess"), events)
        // A successful exit returns the stage to 0, and the next launch reuses the same player
        // view.
        assertEquals(0, stage(launcher))
        assertSame(launcher.getView(), launch().getView())
        // After destroy the next launch builds a new player.
        val old = launcher.getView() as UnityPlayer
        // destroy tears down the shared player; only after that does a launch build a new
        // UnityPlayer.
        UnityPlayBridge.destroy()
        assertTrue(old.destroyed && launch().getView() !== old)
    }

    @Test
    fun hostCallsReachGameAndPlayer() {
        val l = launch()
        // Each host call below becomes one script whose params carry its arguments. Byte arrays
        // arrive as text, so "h".toByteArray() shows up as "h", and onDownloadProgress(10, 20L,
        // 10) maps to download 10, total 20, tag 10.
        l.sendMessage("act", mapOf("k" to "v"), 7)
        l.addResource("r1")
        l.onRpcBroadcast("ctx", "h".toByteArray(), "b".toByteArray())
        l.onWebSocketOpen("p", 1)
        l.onWebSocketText("t", 2)
        l.onWebSocketBinary("bin".toByteArray(), 3)
        l.onWebSocketFailure("e", 4)
        l.onWebSocketClose("c", 5)
        l.onHttpResponse(200, "hd", "body".toByteArray(), 6)
        l.onHttpFailure("hf", 7)
        l.onDownloadSuccess("p", true, 8)
        l.onDownloadFailure("df", 9)
        l.onDownloadProgress(10, 20L, 10)
        UnityPlayBridge.onAddResourceSuccess(l.instanceId, "r1")
        UnityPlayBridge.onAddResourceFailure(l.instanceId, "r2", 2, "no")
        drain()
        // drop(1) skips the startRuntime script that launch() sent.
        assertEquals(listOf(
            """callBusiness {"type":"act","tag":7,"body":{"k":"v"}}""", """addResource {"resPath":"r1"}""",
            """onRpcBroadcast {"context":"ctx","header":"h","body":"b"}""", """onWebSocketOpen {"tag":1,"protocol":"p"}""",
            """onWebSocketText {"tag":2,"text":"t"}""", """onWebSocketBinary {"tag":3,"binary":"bin"}""",
            """onWebSocketFailure {"tag":4,"error":"e"}""", """onWebSocketClose {"tag":5,"reason":"c"}""",
            """onHttpResponse {"tag":6,"status":200,"header":"hd","body":"body"}""", """onHttpFailure {"tag":7,"reason":"hf"}""",
            """onDownloadSuccess {"tag":8,"path":"p","from_cache":true}""", """onDownloadFailure {"tag":9,"reason":"df"}""",
            """onDownloadProgress {"tag":10,"download":10,"total":20}"""),
            scripts(l).drop(1).map { "${it.getString("method")} ${it.getJSONObject("params")}" })

        val player = l.getView() as UnityPlayer
        // Cleared first so that the later check proves onLowMemory set it.
        player.lowMemory = false
        l.onPause()
        drain()
        assertTrue(!player.resumed && !player.focused)
        l.onResume()
        drain()
        assertTrue(player.resumed && player.focused)
        l.onWindowFocusChanged(false)
        l.onLowMemory()
        drain()
        assertTrue(!player.focused && player.lowMemory)
        // onDestroy sends exitGame and reports onExitSuccess without waiting for
        // onExitGameSuccess.
        l.onDestroy()
        drain()
        script(l, "exitGame")
        assertEquals(listOf("onInitSuccess", "onAddResourceSuccess r1", "onAddResourceFailure r2 2 no", "onExitSuccess"), events)
        assertEquals(0, stage(l))
    }

    @Test
    fun gameCallsReachHost() {
        // The callback answers every synchronous request with "answer", which callApp hands back
        // to the game.
        val l = launch(RecordingCallback(events, "answer"))
        fun call(method: String, params: String) =
            UnityPlayBridge.callApp(l.instanceId, """{"method":"$method","params":$params}""")
        assertEquals("answer", call("callBusinessSync", """{"type":"q","tag":4,"body":{"a":1}}"""))
        call("callBusiness", """{"type":"m","tag":5,"body":{"b":"c"}}""")
        call("reportException", """{"type":2,"location":"loc","message":"msg","content":"cnt","extra":"ext"}""")
        call("sendRpc", """{"context":"ctx","header":"h","body":"b"}""")
        call("openWebSocket", """{"url":"ws://u","protocol":"p","tag":1}""")
        call("sendWebSocketText", """{"text":"t","tag":2}""")
        call("sendWebSocketBinary", """{"binary":"bin","tag":3}""")
        call("closeWebSocket", """{"tag":4}""")
        // The lowercase http_method "post" reaches sendHttp as method 1, and the timeouts keep
        // their order: read 1, write 2, connect 3, then tag 6.
        call("sendHttp", """{"url":"http://u","http_method":"post","header":"hd","body":"bd","read_timeout":1,"write_timeout":2,"connect_timeout":3,"tag":6}""")
        call("cancelHttp", """{"tag":7}""")
        call("downloadFile", """{"url":"http://f","tag":8}""")
        // An id that matches no launcher gets null back.
        assertNull(UnityPlayBridge.callApp(-5, """{"method":"callBusinessSync"}"""))
        drain()
        UnityPlayBridge.onStatistic(l.instanceId, "ev", "{}")
        UnityPlayBridge.onUnityVersion("2022.3")
        // A game-requested exit, once confirmed, is reported as onExitFailure with this request's
        // code 9 and reason, not as onExitSuccess.
        UnityPlayBridge.callToExitGame(l.instanceId, 9, "bye")
        drain()
        UnityPlayBridge.onExitGameSuccess(l.instanceId)
        drain()
        assertEquals("2022.3", UnityLauncherManager.unityVersion)
        assertEquals(listOf("onInitSuccess", "onReceiveMessageSync q {a=1} 4", "onReceiveMessage m {b=c} 5",
            "onReportException 2 loc msg cnt ext", "sendRpc ctx h b", "openWebSocket ws://u p 1", "sendWebSocketText t 2",
            "sendWebSocketBinary bin 3", "closeWebSocket 4", "sendHttp 1 http://u bd hd 1 2 3 6", "cancelHttp 7",
            "downloadFile http://f 8", "onReportStatistic ev {}", "onExitFailure 9 bye"), events)
    }

    @Test
    fun loggerReceivesLauncherLogAndGameLogs() {
        val lines = CopyOnWriteArrayList<String>()
        GameLauncherInstance.setLogger(object : UnityLauncherManager.ILogger {
            override fun onMessage(priority: Int, tag: String, msg: String) { lines.add("$priority $tag $msg") }
            override fun onMessage(priority: Int, tag: String, msg: String, throwable: Throwable) = onMessage(priority, tag, msg)
        })
        // Formatted with its arguments, so "w %d" with 1 reaches the logger as "w 1" at priority
        // 5.
        LauncherLog.logWarn("T", "w %d", 1)
        val l = launch()
        UnityPlayBridge.onLog(l.instanceId, 6, "boom")
        // An unknown id is logged under the UnityLauncherManager tag, and a null message becomes
        // empty text.
        UnityPlayBridge.onLog(-5, 3, null)
        // Game logs use the tag UnityLauncher<id>_<gameName>; containsAll is needed because
        // launching logs further lines.
        assertTrue(lines.containsAll(listOf("5 T w 1", "4 UnityLauncher${l.instanceId}_g1 registerGameViewState",
            "6 UnityLauncher${l.instanceId}_g1 boom", "3 UnityLauncherManager ")))
    }

    @Test
    fun scriptChannelGoesToInterfaceUntilCleared() {
        val got = CopyOnWriteArrayList<String>()
        // While an interface is set, scripts go to its CallScript instead of the player, which is
        // why scripts(l) stays empty.
        UnityPlayBridge.setInterface(object : UnityPlayInterface {
            override fun CallScript(message: String) { got.add(message) }
        })
        try {
            val l = launch()
            fun viaInterface() = got.map { JSONObject(it) }.filter { it.getInt("launcher_id") == l.instanceId }
            assertEquals("startRuntime", viaInterface().single().getString("method"))
            assertTrue(scripts(l).isEmpty())
            // Clearing it sends later scripts back to the player; the finally block also clears it
            // so other tests see the default channel.
            UnityPlayBridge.setInterface(null)
            l.sendMessage("a", mapOf(), 1)
            drain()
            script(l, "callBusiness")
            assertEquals(1, viaInterface().size)
        } finally {
            UnityPlayBridge.setInterface(null)
        }
    }

    @Test
    fun stageMasksGateCalls() {
        val l = GameLauncherInstance.create(false)
        l.setCallback(RecordingCallback(events, "sync"))
        // start before init is dropped without a callback, and so is sendMessage. callApp for this
        // known launcher answers "" instead of the callback's "sync", and the stage reads 1.
        l.start(activity, mapOf())
        l.sendMessage("early", mapOf(), 1)
        drain()
        assertEquals("", UnityPlayBridge.callApp(l.instanceId, """{"method":"callBusinessSync"}"""))
        assertEquals(1, stage(l))
        l.init(activity, mapOf("gameName" to "g1"))
        activity.setContentView(l.getView())
        drain()
        // A second init is ignored: no second startRuntime is sent and gameName stays "g1".
        l.init(activity, mapOf("gameName" to "again"))
        UnityPlayBridge.onStartRuntimeSuccess(l.instanceId)
        drain()
        l.exit()
        drain()
        // After exit was asked for, the game's own exit request is ignored, so only onExitSuccess
        // is reported.
        UnityPlayBridge.callToExitGame(l.instanceId, 9, "late")
        UnityPlayBridge.onExitGameSuccess(l.instanceId)
        drain()
        // Once exited, host calls, resource results and sync calls are all dropped, and the sync
        // call again gets "".
        l.sendMessage("after", mapOf(), 1)
        UnityPlayBridge.onAddResourceSuccess(l.instanceId, "p")
        assertEquals("", UnityPlayBridge.callApp(l.instanceId, """{"method":"callBusinessSync"}"""))
        drain()
        assertEquals("g1", l.gameName)
        assertEquals(listOf("startRuntime", "exitGame"), scripts(l).map { it.getString("method") })
        assertEquals(listOf("onInitSuccess", "onExitSuccess"), events)
    }

    @Test
    fun launchErrorsAndExitInEachStage() {
        val none = GameLauncherInstance.create(false)
        none.setCallback(RecordingCallback(events))
        // A null activity fails init at once with code 1, and exit on a launcher that never
        // initialized fails with code 3.
        none.init(null, mapOf())
        none.exit()
        none.exit()
        val initing = GameLauncherInstance.create(false)
        initing.setCallback(RecordingCallback(events))
        initing.init(activity, mapOf())
        activity.setContentView(initing.getView())
        drain()
        // Exiting during init sends exitGame only once, and the later onStartRuntimeSuccess brings
        // no onInitSuccess.
        initing.exit()
        initing.exit()
        drain()
        UnityPlayBridge.onStartRuntimeSuccess(initing.instanceId)
        // A null reason from the game is reported as "unknown".
        UnityPlayBridge.onExitGameFailure(initing.instanceId, 5, null)
        drain()
        val failed = launch()
        failed.start(activity, mapOf())
        drain()
        // A failed start drops the stage to 0, and the later exit repeats that failure's code 15
        // and reason "x".
        UnityPlayBridge.onStartGameFailure(failed.instanceId, 15, "x")
        drain()
        assertEquals(0, stage(failed))
        failed.exit()
        drain()
        assertEquals(listOf("startRuntime", "exitGame"), scripts(initing).map { it.getString("method") })
        // After the first exit on none, its second exit and initing's two exits add only the
        // single "onExitFailure 0 null" between them.
        assertEquals(listOf("onInitFailure 1 activity is null", "onExitFailure 3 game not init", "onExitFailure 0 null",
            "onExitFailure 5 unknown", "onInitSuccess", "onStartFailure 15 x", "onExitFailure 15 x"), events)
    }

    @Test
    fun detachEndsGameByStage() {
        // Detaching the view ends the game with code 1, "game view detach", through the callback
        // that matches the stage: init failure while initializing, start failure while starting,
        // and exit failure when ready or started.
        val initing = GameLauncherInstance.create(false)
        initing.setCallback(RecordingCallback(events))
        initing.init(activity, mapOf())
        activity.setContentView(initing.getView())
        drain()
        detach(initing)
        val ready = launch().also { detach(it) }
        val starting = launch().also { it.start(activity, mapOf()); drain(); detach(it) }
        val started = launch().also {
            it.start(activity, mapOf()); drain()
            UnityPlayBridge.onStartGameSuccess(it.instanceId); drain(); detach(it)
        }
        // When the game already asked to exit, detaching reports that request's code 9 and reason
        // instead.
        val exiting = launch().also { UnityPlayBridge.callToExitGame(it.instanceId, 9, "bye"); drain(); detach(it) }
        assertEquals(listOf("onInitFailure 1 game view detach", "onInitSuccess", "onExitFailure 1 game view detach",
            "onInitSuccess", "onStartFailure 1 game view detach", "onInitSuccess", "onStartSuccess",
            "onExitFailure 1 game view detach", "onInitSuccess", "onExitFailure 9 bye"), events)
        // Every detach path ends at stage 0 with an exitGame script sent.
        for (l in listOf(initing, ready, starting, started, exiting)) {
            assertEquals(0, stage(l))
            script(l, "exitGame")
        }
    }

    /**
     * Brings a launcher to the ready stage (init, attach, faked startRuntime reply), adding
     * onInitSuccess to the list.
     */
    private fun launch(callback: RecordingCallback = RecordingCallback(events)): IGameLauncher {
        val l = GameLauncherInstance.create(false)
        l.setCallback(callback)
        l.init(activity, mapOf("gameName" to "g1"))
        activity.setContentView(l.getView())
        drain()
        UnityPlayBridge.onStartRuntimeSuccess(l.instanceId)
        drain()
        return l
    }

    /**
     * Removing the view from its window is what triggers the launcher's detach handling, drained
     * at once.
     */
    private fun detach(l: IGameLauncher) {
        (l.getView()!!.parent as ViewGroup).removeView(l.getView())
        drain()
    }

    /**
     * Casts to AbsUnityGameLauncher to read the stage; a launcher of another type would throw
     * here.
     */
    private fun stage(l: IGameLauncher) = (l as AbsUnityGameLauncher).stage.get()

    private fun scripts(l: IGameLauncher) = TestHost.scripts(l.instanceId)

    /**
     * last throws when nothing matches, so calling this alone asserts that the script was sent.
     */
    private fun script(l: IGameLauncher, method: String) = scripts(l).last { it.getString("method") == method }
}
