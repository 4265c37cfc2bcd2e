/*
 * Asks the launcher's callback to open a socket for the given id; a null url or protocol is
 * replaced by an empty string, and nothing happens without a callback.
 */
package com.garvitor.unity3d.launcher

class OpenWebSocketTask(
    private val launcher: UnityMainProcessLauncher,
    private val url: String?,
    private val protocol: String?,
    private val id: Int
) : () -> Unit {

    override fun invoke() {
        val socketUrl = url ?: ""
        val socketProtocol = protocol ?: ""
        launcher.getCallback()?.openWebSocket(socketUrl, socketProtocol, id)
    }
}
