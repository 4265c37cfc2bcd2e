/*
 * Forwards a close request for the given socket id to the launcher's callback, if set.
 */
package com.garvitor.unity3d.launcher

class CloseWebSocketTask(
    private val launcher: UnityMainProcessLauncher,
    private val id: Int
) : () -> Unit {

    override fun invoke() {
        launcher.getCallback()?.closeWebSocket(id)
    }
}
