/*
 * Delivers a named message with its parameters to the launcher. The launcher may consume it first;
 * otherwise it goes to the callback.
 */
package com.garvitor.unity3d.launcher

class ReceiveMessageTask(
    private val name: String?,
    private val params: Map<*, *>?,
    private val launcher: UnityMainProcessLauncher,
    private val tag: Int,
    private val isPostToMain: Boolean
) : () -> Unit {

    override fun invoke() {
        dispatchMessage()
    }

    private fun dispatchMessage() {
        val messageName = name ?: ""
        val messageParams = (params ?: emptyMap<Any?, Any?>()) as Map<String, Any?>
        // A true result from interceptMessage ends dispatch here, so the callback never sees an
        // intercepted message.
        if (launcher.interceptMessage(messageName, messageParams, tag)) {
            return
        }
        launcher.getCallback()?.onReceiveMessage(messageName, messageParams, tag, isPostToMain)
    }
}
