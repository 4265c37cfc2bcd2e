/*
 * Sends binary data on the given socket id through the callback; a null body becomes a zero-length
 * array.
 */
package com.garvitor.unity3d.launcher

class SendWebSocketBinaryTask(
    private val launcher: UnityMainProcessLauncher,
    private val body: ByteArray?,
    private val id: Int
) : () -> Unit {

    override fun invoke() {
        val socketBody = body ?: ByteArray(0)
        launcher.getCallback()?.sendWebSocketBinary(socketBody, id)
    }
}
