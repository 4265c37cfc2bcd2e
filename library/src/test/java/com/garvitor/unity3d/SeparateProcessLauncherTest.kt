/*
 * Covers the launcher from GameLauncherInstance.create(true). It binds a game service and forwards
 * host calls and surfaces to the player that UnityMultipleProcessHelper holds inside that service.
 * TestHost wires the Robolectric services so that binding completes when the looper drains; the
 * game's replies are still faked through UnityPlayBridge by launcher id. Calls made before a
 * connection exists, or while the proxy's binder is dead, are queued and replayed after the next
 * connect. Exit and detach end by unbinding the launcher, which is itself the ServiceConnection.
 */
package com.garvitor.unity3d

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Binder
import android.os.Looper
import app.unity.launcher.GameProxy
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import app.gameprocess.pool.UnityMultipleProcessHelper
import app.process.bridge.GameLauncherBinder
import app.surface.GameContainerView
import app.surface.GameTextureView
import app.surface.SurfaceEventForwarder
import android.view.Surface
import app.unity.launcher.MainDispatcher
import com.garvitor.unity3d.launcher.UnityMainProcessLauncher
import com.garvitor.unity3d.mul.service.UnityGameService1
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SeparateProcessLauncherTest {
    private val events = mutableListOf<String>()
    private lateinit var activity: Activity
    private lateinit var launcher: UnityMainProcessLauncher

    /**
     * Binds the game services before launching, then builds a fresh activity and a launcher whose
     * callbacks are recorded into events.
     */
    private fun hostLaunch(params: Map<String, Any?> = mapOf("gameName" to "g2")) {
        TestHost.bindGameServices()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        launcher = TestHost.launchInGameService(activity, events, params)
    }

    private fun lastScript(): JSONObject = TestHost.scripts(launcher.instanceId).last()

    @Test
    fun launchRoundTripThroughGameService() {
        hostLaunch()
        val id = launcher.instanceId
        assertEquals("startRuntime", lastScript().getString("method"))
        assertEquals(id, lastScript().getInt("launcher_id"))
        UnityPlayBridge.onStartRuntimeSuccess(id)
        TestHost.drain()
        launcher.start(activity, mapOf("level" to 1))
        TestHost.drain()
        assertEquals("startGame", lastScript().getString("method"))
        UnityPlayBridge.onStartGameSuccess(id)
        UnityPlayBridge.onGameReady(id)
        TestHost.drain()
        launcher.exit()
        TestHost.drain()
        assertEquals("exitGame", lastScript().getString("method"))
        UnityPlayBridge.onExitGameSuccess(id)
        TestHost.drain()
        assertEquals(listOf("onInitSuccess", "onStartSuccess", "onReady", "onExitSuccess"), events)
        assertEquals(0, launcher.stage.get())
        // The launcher is its own ServiceConnection and is unbound once exit succeeds.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections.contains(launcher))
    }

    @Test
    fun callsBeforeConnectionWaitAndReplayInOrder() {
        // Creating the service first makes its player available to inspect, and pausing it shows
        // whether the queued resume is replayed.
        Robolectric.buildService(UnityGameService1::class.java).create()
        val player = UnityMultipleProcessHelper.instance.getUnityPlayer() as UnityPlayer
        player.pause()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        launcher = GameLauncherInstance.create(true) as UnityMainProcessLauncher
        launcher.init(activity, mapOf("gameName" to "g2"))
        // None of these calls can reach the service yet; they wait until bindGameServices and
        // attaching the view let it connect.
        launcher.sendMessage("hello", mapOf("k" to "v"), 3)
        launcher.onPause()
        launcher.addResource("res/a")
        launcher.onResume()
        launcher.onWindowFocusChanged(false)
        launcher.onDownloadProgress(1, 10L, 5)
        launcher.onWindowFocusChanged(true)
        launcher.onDownloadProgress(2, 20L, 5)
        launcher.onDownloadSuccess("p1", true, 1)
        launcher.onDownloadSuccess("p2", true, 2)
        TestHost.bindGameServices()
        activity.setContentView(launcher.getView())
        TestHost.drain()
        val sent = TestHost.scripts(launcher.instanceId)
        // Replay keeps call order behind startRuntime, but only the later of the two progress
        // updates survives (download 2). Both download successes are kept, in order, with tags 1
        // and 2.
        assertEquals(listOf("startRuntime", "callBusiness", "addResource", "onDownloadProgress", "onDownloadSuccess",
            "onDownloadSuccess"), sent.map { it.getString("method") })
        assertEquals("hello", sent[1].getJSONObject("params").getString("type"))
        assertEquals(2, sent[3].getJSONObject("params").getInt("download"))
        assertEquals(listOf(1, 2), sent.drop(4).map { it.getJSONObject("params").getInt("tag") })
        // The pause, resume and focus changes collapse to their final state: resumed and focused.
        assertTrue(player.resumed && player.focused)
    }

    @Test
    fun gameCallsReachHostFromService() {
        hostLaunch()
        val id = launcher.instanceId
        UnityPlayBridge.onStartRuntimeSuccess(id)
        TestHost.drain()
        fun call(method: String, params: String) = UnityPlayBridge.callApp(id, """{"method":"$method","params":$params}""")
        // TestHost's callback answers synchronous requests with "sync-answer", and a missing tag
        // arrives as 0.
        assertEquals("sync-answer", call("callBusinessSync", """{"type":"s","body":{"a":1},"tag":4}"""))
        call("callBusiness", """{"type":"t","body":{"b":2}}""")
        call("reportException", """{"type":2,"location":"l","message":"m","content":"c","extra":"{}"}""")
        call("sendRpc", """{"context":"ctx","header":"h","body":"b"}""")
        call("openWebSocket", """{"url":"ws://x","protocol":"p"}""")
        // The uppercase "POST" also maps to method 1.
        call("sendHttp", """{"url":"http://x","http_method":"POST","header":"hd","body":"bd","read_timeout":1,"write_timeout":2,"connect_timeout":3}""")
        call("downloadFile", """{"url":"http://f"}""")
        TestHost.drain()
        UnityPlayBridge.onAddResourceSuccess(id, "res/a")
        TestHost.drain()
        // The exception's extra JSON arrives replaced by the name of the service process, built
        // from the service id.
        val process = "com.garvitor.unity3d:hiyoGame${launcher.serviceId}"
        assertEquals(
            listOf(
                "onInitSuccess", "onReceiveMessageSync s {a=1} 4", "onReceiveMessage t {b=2} 0",
                "onReportException 2 l m c {\"processName\":\"$process\"}", "sendRpc ctx h b", "openWebSocket ws://x p 0",
                "sendHttp 1 http://x bd hd 1 2 3 0", "downloadFile http://f 0", "onAddResourceSuccess res/a"
            ), events
        )
    }

    @Test
    fun surfaceAndInputReachServicePlayerUntilExit() {
        // useTextureView makes getSurface return a GameTextureView, whose surface is shown on the
        // service's player once available.
        hostLaunch(mapOf("gameName" to "g2", "useTextureView" to true))
        val player = UnityMultipleProcessHelper.instance.getUnityPlayer() as UnityPlayer
        val view = launcher.getSurface() as TextureView
        val listener = view.surfaceTextureListener!!
        listener.onSurfaceTextureAvailable(SurfaceTexture(1), 8, 8)
        TestHost.drain()
        val shown = player.shownSurface
        assertTrue(shown != null && shown === (view as GameTextureView).surfaces[0])
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        // Key, touch and generic motion events are forwarded to the player in order.
        view.onKeyDown(KeyEvent.KEYCODE_A, key)
        view.onTouchEvent(touch)
        view.onGenericMotionEvent(touch)
        TestHost.drain()
        assertEquals(listOf<Any>(key, touch, touch), player.inputEvents.takeLast(3))
        // Destroying the texture hides the player's surface, and the listener returns true so the
        // texture is released.
        assertTrue(listener.onSurfaceTextureDestroyed(SurfaceTexture(1)))
        TestHost.drain()
        assertEquals(null, player.shownSurface)
        // After exit, input on the view no longer reaches the player.
        launcher.exit()
        TestHost.drain()
        val count = player.inputEvents.size
        view.onKeyUp(KeyEvent.KEYCODE_A, key)
        TestHost.drain()
        assertEquals(count, player.inputEvents.size)
    }

    @Test
    fun detachBeforeBindCompletesUnbindsOnConnect() {
        val app = RuntimeEnvironment.getApplication()
        TestHost.bindGameServices()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        launcher = GameLauncherInstance.create(true) as UnityMainProcessLauncher
        launcher.setCallback(RecordingCallback(events))
        launcher.init(activity, mapOf("gameName" to "g2"))
        activity.setContentView(launcher.getView())
        // Runs main-looper tasks one at a time only until the bind is made, so the view is
        // detached before the connection completes.
        while (!shadowOf(app).boundServiceConnections.contains(launcher)) shadowOf(Looper.getMainLooper()).runOneTask()
        val before = UnityPlayer.sentMessages.size
        // Replacing the content view detaches the game view: the launcher reports init failure,
        // unbinds and sends no script.
        activity.setContentView(View(activity))
        TestHost.drain()
        assertEquals(listOf("onInitFailure 1 game view detach"), events)
        assertTrue(shadowOf(app).unboundServiceConnections.contains(launcher))
        assertEquals(before, UnityPlayer.sentMessages.size)
    }

    @Test
    fun deadProxyQueuesCallsUntilNextConnection() {
        hostLaunch()
        // A proxy whose binder reports itself dead makes calls queue instead of being sent.
        launcher.gameProxy = GameProxy.Stub.asInterface(object : Binder() {
            override fun isBinderAlive() = false
        })
        val before = UnityPlayer.sentMessages.size
        launcher.sendMessage("late", emptyMap(), 1)
        TestHost.drain()
        assertEquals(before, UnityPlayer.sentMessages.size)
        // Connecting with a fresh service binder replays startRuntime, then the queued
        // callBusiness.
        val binder = Robolectric.buildService(UnityGameService1::class.java).create().get().onBind(Intent())
        launcher.onServiceConnected(null, binder)
        TestHost.drain()
        val methods = UnityPlayer.sentMessages.drop(before).map { JSONObject(it[2]).getString("method") }
        assertEquals(listOf("startRuntime", "callBusiness"), methods.takeLast(2))
    }

    @Test
    fun containerPassesSurfaceOnlyWhileShowing() {
        Robolectric.buildService(UnityGameService1::class.java).create()
        val player = UnityMultipleProcessHelper.instance.getUnityPlayer()!!
        // Hidden first, so any surface shown afterwards comes from the forwarder.
        player.hide()
        val view = GameContainerView(Robolectric.buildActivity(Activity::class.java).setup().get())
        val forwarder = SurfaceEventForwarder(view)
        val a = Surface(SurfaceTexture(1))
        val b = Surface(SurfaceTexture(2))
        // Before updateShowView the container passes nothing on, and a surface created then is not
        // remembered.
        forwarder.surfaceCreated(a)
        assertEquals(null, player.shownSurface)
        view.updateShowView(true, GameLauncherBinder())
        // While showing, a change without a create shows nothing.
        forwarder.surfaceChanged(b, 0, 1, 1)
        assertEquals(null, player.shownSurface)
        forwarder.surfaceCreated(a)
        // While showing, the first created surface is kept over a later create, but a change
        // switches to the new surface.
        forwarder.surfaceCreated(b)
        assertTrue(a === player.shownSurface)
        forwarder.surfaceChanged(b, 0, 1, 1)
        assertTrue(b === player.shownSurface)
        // disableShowView clears the shown surface.
        view.disableShowView()
        assertEquals(null, player.shownSurface)
    }
}
