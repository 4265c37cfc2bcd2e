/*
 * Reports a successful resource add. Invoking the task hands the notification to launcher.post,
 * while the companion function can be called to notify immediately.
 */
package com.garvitor.unity3d.launcher

class AddResourceSuccessTask(
    private val launcher: UnityMainProcessLauncher,
    private val resource: String?
) : () -> Unit {

    override fun invoke() {
        postAddResourceSuccess()
    }

    private fun postAddResourceSuccess() {
        launcher.post {
            notifyAddResourceSuccess(launcher, resource)
        }
    }

    companion object {
        fun notifyAddResourceSuccess(
            launcher: UnityMainProcessLauncher,
            resource: String?
        ) {
            // A null resource is passed on as an empty string.
            val loadResource = resource ?: ""
            launcher.getCallback()?.onAddResourceSuccess(loadResource)
        }
    }
}
