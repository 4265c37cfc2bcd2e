package com.garvitor.unity3d.launcher

class SendHttpTask(
    private val launcher: UnityMainProcessLauncher,
    private val id: Int,
    private val url: String?,
    private val body: ByteArray?,
    private val method: String?,
    private val param1: Int,
    private val param2: Int,
    private val param3: Int,
    private val param4: Int
) : () -> Unit {

    override fun invoke() {
        val requestUrl = url ?: ""
        // A null body becomes a zero-length array, so sendHttp never gets a null body.
        val requestBody = body ?: ByteArray(0)
        val requestMethod = method ?: ""
        val callback = launcher.getCallback()
        // param1 to param4 pass through unchanged.
        callback?.sendHttp(
            id,
            requestUrl,
            requestBody,
            requestMethod,
            param1,
            param2,
            param3,
            param4
        )
    }
}
