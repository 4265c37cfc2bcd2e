package com.garvitor.unity3d.launcher

class SendRpcTask(
    private val launcher: UnityMainProcessLauncher,
    private val name: String?,
    private val payload: ByteArray?,
    private val attachment: ByteArray?
) : () -> Unit {

    override fun invoke() {
        val rpcName = name ?: ""
        // Both byte arrays default to zero-length, so sendRpc never receives null.
        val rpcPayload = payload ?: ByteArray(0)
        val rpcAttachment = attachment ?: ByteArray(0)
        val callback = launcher.getCallback()
        callback?.sendRpc(rpcName, rpcPayload, rpcAttachment)
    }
}
