/*
 * Forwards a cancel request for the given id to the launcher's callback, if set.
 */
package com.garvitor.unity3d.launcher

class CancelHttpTask(
    private val launcher: UnityMainProcessLauncher,
    private val id: Int
) : () -> Unit {

    override fun invoke() {
        launcher.getCallback()?.cancelHttp(id)
    }
}
