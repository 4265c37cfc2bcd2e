/*
 * Picks in-process or game-service mode from the intent's useGameProcess extra, creates the
 * launcher and makes its view the whole content. From then on the game moves only through
 * callbacks: a successful init calls start, onReady sends one message, and the first received
 * message calls exit. onResume and onPause keep the game in step with the activity.
 */
package com.garvitor.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.garvitor.unity3d.GameLauncherInstance
import com.garvitor.unity3d.IGameLauncher

/**
 * The screen of a host app: it shows one game, prints every launcher event, starts the game once
 * it is initialised, sends it one message when it is ready, and exits when the game answers.
 */
class ExampleActivity : Activity() {
    /**
     * Set in onCreate before anything else uses it, and public so RunExample can read its
     * instanceId; any read before onCreate throws.
     */
    lateinit var launcher: IGameLauncher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as false, which keeps the game in the app's process.
        launcher = GameLauncherInstance.create(intent.getBooleanExtra("useGameProcess", false))
        // The callback is set before init so the events init produces reach PrintingCallback.
        launcher.setCallback(PrintingCallback())
        launcher.init(this, mapOf("gameName" to "example"))
        setContentView(FrameLayout(this).apply { addView(launcher.getView()) })
    }

    override fun onResume() {
        super.onResume()
        launcher.onResume()
    }

    override fun onPause() {
        // The launcher pauses before the activity does, the reverse of onResume, where the
        // activity resumes first.
        launcher.onPause()
        super.onPause()
    }

    /**
     * An inner class, so each callback can reach the launcher of the activity that owns it.
     */
    private inner class PrintingCallback : IGameLauncher.ILauncherCallback {
        private fun print(event: String) = println("  $event")

        override fun onInitSuccess() {
            print("onInitSuccess")
            // start is called only here, so the game is started only after a successful init.
            launcher.start(this@ExampleActivity, mapOf("level" to 1))
        }

        override fun onInitFailure(code: Int, reason: String?) = print("onInitFailure $code $reason")

        override fun onReady() {
            print("onReady")
            // Sent once, on onReady; the game's answer arrives in onReceiveMessage below.
            launcher.sendMessage("greeting", mapOf("text" to "hello game"), 1)
        }

        override fun onStartSuccess() = print("onStartSuccess")
        override fun onStartFailure(code: Int, reason: String?) = print("onStartFailure $code $reason")
        override fun onExitSuccess() = print("onExitSuccess")
        override fun onExitFailure(code: Int, reason: String?) = print("onExitFailure $code $reason")
        override fun onAddResourceSuccess(path: String) = print("onAddResourceSuccess $path")
        override fun onAddResourceFailure(path: String, errorCode: Int, reason: String?) =
            print("onAddResourceFailure $path $errorCode $reason")

        override fun onReceiveMessage(type: String, extra: Map<String, Any?>, tag: Int, isPostToMain: Boolean) {
            print("onReceiveMessage $type $extra")
            // Any asynchronous message ends the game, so this run exits after the first answer.
            launcher.exit()
        }

        override fun onReceiveMessageSync(type: String, extra: Map<String, Any?>, tag: Int): String? {
            print("onReceiveMessageSync $type $extra")
            // Returning null gives the game no synchronous answer.
            return null
        }

        override fun onReportException(type: Int, location: String, message: String, content: String, extJson: String) =
            print("onReportException $type $location $message")
        override fun onReportStatistic(event: String, extraJson: String) = print("onReportStatistic $event $extraJson")
        override fun sendRpc(context: String, header: ByteArray, body: ByteArray) = print("sendRpc $context")
        override fun openWebSocket(url: String, protocol: String?, tag: Int) = print("openWebSocket $url")
        override fun sendWebSocketText(text: String, tag: Int) = print("sendWebSocketText $text")
        override fun sendWebSocketBinary(binary: ByteArray, tag: Int) = print("sendWebSocketBinary ${binary.size}")
        override fun closeWebSocket(tag: Int) = print("closeWebSocket $tag")
        override fun sendHttp(method: Int, url: String, body: ByteArray, header: String, readTimeout: Int, writeTimeout: Int, connectTimeout: Int, tag: Int) =
            print("sendHttp $method $url")
        override fun cancelHttp(tag: Int) = print("cancelHttp $tag")
        override fun downloadFile(url: String, tag: Int) = print("downloadFile $url")
    }
}
