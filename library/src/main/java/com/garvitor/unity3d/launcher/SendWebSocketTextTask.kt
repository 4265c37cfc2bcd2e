/*
 * Sends text on the given socket id through the launcher's callback; null text is sent as an empty
 * string.
 */
package com.garvitor.unity3d.launcher

class SendWebSocketTextTask(
    private val launcher: UnityMainProcessLauncher,
    private val text: String?,
    private val id: Int
) : () -> Unit {

    override fun invoke() {
        val socketText = text ?: ""
        launcher.getCallback()?.sendWebSocketText(socketText, id)
    }
}
