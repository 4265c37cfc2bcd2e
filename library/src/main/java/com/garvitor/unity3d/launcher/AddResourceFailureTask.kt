/*
 * Reports a failed resource add to the launcher's callback. Invoking the task does not notify
 * directly; it hands the notification to launcher.post, while the companion function notifies at
 * once when called.
 */
package com.garvitor.unity3d.launcher

class AddResourceFailureTask(
    private val launcher: UnityMainProcessLauncher,
    private val resource: String?,
    private val code: Int,
    private val message: String?
) : () -> Unit {

    override fun invoke() {
        postAddResourceFailure()
    }

    private fun postAddResourceFailure() {
        launcher.post {
            notifyAddResourceFailure(launcher, resource, code, message)
        }
    }

    companion object {
        fun notifyAddResourceFailure(
            launcher: UnityMainProcessLauncher,
            resource: String?,
            code: Int,
            message: String?
        ) {
            // A null resource reaches the callback as an empty string; nothing happens if no
            // callback is set.
            val loadResource = resource ?: ""
            launcher.getCallback()?.onAddResourceFailure(loadResource, code, message)
        }
    }
}
