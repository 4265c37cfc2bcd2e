/*
 * Checks that GameProxy and GameCallback carry every argument and return value through a Binder
 * transaction. Each test makes the same calls on a plain recorder and on a Proxy over a Stub that
 * delegates, through Kotlin's by, to a second recorder. The two call logs must then match exactly
 * and name every declared method. Recorders are java.lang.reflect proxies, so no interface method
 * needs its own implementation.
 */
package app.unity.launcher

import android.graphics.SurfaceTexture
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each interface is called once per method, directly on a recorder and through its Proxy into a
 * Stub (Binder.transact runs onTransact with real parcels): the Stub must receive the same values.
 */
@RunWith(RobolectricTestRunner::class)
class BinderTransportTest {
    /**
     * An implementation of [cls] that records "name args"; String calls answer "answer", boolean ones true.
     * Robolectric parcels a Surface by its name only (no native handle), so a Surface is shown by its name.
     */
    private fun <T> recorder(cls: Class<T>, calls: MutableList<String>): T =
        cls.cast(java.lang.reflect.Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, m, a ->
            calls.add((listOf(m.name) + (a ?: arrayOf()).map {
                // Byte arrays are logged by content, since an array's own toString shows identity
                // and would differ between the sent and the received copy.
                when (it) { is ByteArray -> it.contentToString(); is Surface -> it.toString().substringBefore(" mNative"); else -> it }
            }).joinToString(" "))
            // Any other return type gets null, which suits void and object returns; a method
            // returning another primitive would make the proxy throw.
            when (m.returnType) { String::class.java -> "answer"; java.lang.Boolean.TYPE -> true; else -> null }
        })

    /**
     * Both name lists are sorted and compared whole, so each declared method must be called
     * exactly once. A method added to an interface and not called here fails the test.
     */
    private fun assertAllCalled(cls: Class<*>, calls: List<String>) =
        assertEquals(cls.declaredMethods.map { it.name }.sorted(), calls.map { it.substringBefore(' ') }.sorted())

    @Test
    fun gameProxyCallsArriveWithTheirValues() {
        val direct = mutableListOf<String>()
        val remote = mutableListOf<String>()
        val stub = object : GameProxy.Stub(), GameProxy by recorder(GameProxy::class.java, remote) {
            // asBinder is overridden so it returns the Stub itself instead of going to the
            // recorder, which would answer null.
            override fun asBinder() = this
        }
        val callback = object : GameCallback.GameCallbackStub(), GameCallback by recorder(GameCallback::class.java, remote) {
            override fun asBinder() = this
        }
        val key = KeyEvent(0, 5, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, 2)
        val touch = MotionEvent.obtain(1, 2, MotionEvent.ACTION_MOVE, 3f, 4f, 0)
        val surface = Surface(SurfaceTexture(1))
        for (p in listOf(recorder(GameProxy::class.java, direct), GameProxy.Stub.Proxy(stub))) with(p) {
            startRuntime(mapOf("gameName" to "g2", "n" to 1), 7, callback)
            startGame(mapOf("level" to 2))
            exit(3)
            sendMessage("cls", mapOf("m" to "v"), 4)
            addResource("res/a")
            onResume()
            onPause()
            onDestroy(8)
            onWindowFocusChanged(true)
            onRpcBroadcast("ev", byteArrayOf(1), byteArrayOf(2, 3))
            onWebSocketOpen("ws://o", 11)
            onWebSocketText("text", 12)
            onWebSocketBinary(byteArrayOf(13), 14)
            onWebSocketFailure("fail", 15)
            onWebSocketClose("close", 16)
            onHttpResponse(200, "ok", byteArrayOf(17), 18)
            onHttpFailure("hf", 19)
            onDownloadSuccess("/d", true, 20)
            onDownloadFailure("df", 21)
            // 1L shl 33 is beyond the int range, so a long that lost its upper half would show up.
            onDownloadProgress(22, 1L shl 33, 23)
            onKeyDown(24, key)
            onKeyUp(25, key)
            onTouchEvent(touch)
            onKeyMultiple(26, 27, key)
            onKeyLongPress(28, key)
            onGenericMotionEvent(touch)
            onSurfaceCreated(surface)
            onSurfaceChanged(surface)
            onSurfaceDestroyed(surface)
        }
        assertAllCalled(GameProxy::class.java, direct)
        // Equal lists also mean the calls arrived in the order they were made.
        assertEquals(direct, remote)
    }

    @Test
    fun gameCallbackCallsArriveWithTheirValuesAndAnswersComeBack() {
        val direct = mutableListOf<String>()
        val remote = mutableListOf<String>()
        val stub = object : GameCallback.GameCallbackStub(), GameCallback by recorder(GameCallback::class.java, remote) {
            override fun asBinder() = this
        }
        val answers = mutableListOf<Any?>()
        for (c in listOf(recorder(GameCallback::class.java, direct), GameCallback.GameCallbackStub.GameCallbackProxy(stub))) with(c) {
            onInitSuccess()
            onInitFailure(1, "init")
            onReady()
            onStartSuccess()
            onStartFailure(2, "start")
            onExitSuccess()
            onExitFailure(3, "exit")
            onAddResourceSuccess("res/ok")
            onAddResourceFailure("res/bad", 4, "bad")
            reportEvent("event", mapOf("e" to 5), 6, true)
            // The recorder's String answer must, on the remote pass, come back through the reply
            // parcel.
            answers += request("sync", mapOf("s" to 7), 8)
            reportError(9, "tag", "msg", "detail", "{\"x\":1}")
            onMessage("key", "value")
            sendRpc("rpc", byteArrayOf(10), byteArrayOf(11, 12))
            openWebSocket("ws://h", "proto", 13)
            sendWebSocketText("text", 14)
            sendWebSocketBinary(byteArrayOf(15), 16)
            closeWebSocket(17)
            sendHttp(1, "http://h", byteArrayOf(18), "{\"h\":1}", 19, 20, 21, 22)
            cancelHttp(23)
            downloadFile("http://f", 24)
            answers += onCrashHappen("opt", "on", false)
            onGetFpsCallback(25, 26)
        }
        assertAllCalled(GameCallback::class.java, direct)
        assertEquals(direct, remote)
        // Each pass adds request's String and onCrashHappen's boolean, so the list holds that pair
        // twice, direct then remote.
        assertEquals(listOf("answer", true, "answer", true), answers)
    }
}
