/*
 * Forwards an RPC to the launcher's callback. A null context becomes an empty string, and a null
 * header or body becomes a zero-length array.
 */
package com.garvitor.unity3d.launcher

class SendRpcTask(
    private val launcher: UnityMainProcessLauncher,
    private val context: String?,
    private val header: ByteArray?,
    private val body: ByteArray?
) : () -> Unit {

    override fun invoke() {
        val rpcContext = context ?: ""
        val rpcHeader = header ?: ByteArray(0)
        val rpcBody = body ?: ByteArray(0)
        launcher.getCallback()?.sendRpc(rpcContext, rpcHeader, rpcBody)
    }
}
