package com.garvitor.unity3d.launcher

class ReceiveMessageTask(
    private val name: String?,
    private val params: Map<*, *>?,
    private val launcher: UnityMainProcessLauncher,
    private val id: Int,
    private val flag: Boolean
) : () -> Unit {

    override fun invoke() {
        dispatchMessage()
    }

    private fun dispatchMessage() {
        val messageName = name ?: ""
        // Null params become an empty map, so the callback never gets null.
        val messageParams = (params ?: emptyMap<Any?, Any?>()) as Map<String, Any?>
        // If the launcher intercepts the message, the callback never sees it.
        if (launcher.interceptMessage(messageName, messageParams, id)) {
            return
        }
        val callback = launcher.getCallback()
        callback?.onReceiveMessage(messageName, messageParams, id, flag)
    }
}
