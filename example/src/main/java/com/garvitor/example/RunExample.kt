/*
 * Each test builds ExampleActivity with the mode extra and then plays the game script. After each
 * drain it takes the next call the launcher sent and answers it, until a drain brings no new call
 * or ten calls are answered. A full run goes startRuntime, startGame, callBusiness from the
 * greeting, then exitGame once the host reacts to the reply.
 */
package com.garvitor.example

import android.content.Intent
import com.garvitor.unity3d.TestHost
import com.garvitor.unity3d.UnityLauncherManager
import com.garvitor.unity3d.UnityPlayBridge
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

/**
 * Runs ExampleActivity on Robolectric, the Android host, in both modes. It does the host's part
 * only: Android's bind of the game service, and the game script's answers through UnityPlayBridge,
 * since the engine here is a stand-in that plays no game.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun inAppProcess() = run(false)

    @Test
    fun inGameService() = run(true)

    private fun run(useGameProcess: Boolean) {
        println(if (useGameProcess) "Game in a game service:" else "Game in the app's process:")
        // The game services are bound before the activity is built, since onCreate already creates
        // the launcher and calls init.
        if (useGameProcess) TestHost.bindGameServices()
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra("useGameProcess", useGameProcess)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        // The instance id keys both the recorded script calls and every UnityPlayBridge answer.
        val id = activity.launcher.instanceId
        TestHost.drain()
        // In a game service the script runs in the game process, which knows only its own launcher.
        if (useGameProcess) UnityLauncherManager.mLaunchers.remove(activity.launcher)
        var answered = 0
        while (answered < 10) {
            val scripts = TestHost.scripts(id)
            // Equal counts mean the last answer produced no new call, so the run is over.
            if (answered == scripts.size) break
            playScript(id, scripts[answered++])
            TestHost.drain()
        }
    }

    /** The game script's answer to each call the launcher sends it. */
    private fun playScript(id: Int, call: JSONObject) {
        println("    game got ${call.getString("method")}")
        when (call.getString("method")) {
            "startRuntime" -> UnityPlayBridge.onStartRuntimeSuccess(id)
            "startGame" -> {
                UnityPlayBridge.onStartGameSuccess(id)
                // Ready follows start success at once, which triggers the host's greeting.
                UnityPlayBridge.onGameReady(id)
            }
            "callBusiness" -> UnityPlayBridge.callApp(
                id, """{"method":"callBusiness","params":{"type":"reply","body":{"text":"hello host"}}}"""
            )
            "exitGame" -> UnityPlayBridge.onExitGameSuccess(id)
        }
    }
}

fun main() {
    val result = JUnitCore().run(RunExample::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit status is 0 only when every test passed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
