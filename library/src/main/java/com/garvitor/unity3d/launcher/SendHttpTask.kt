/*
 * Forwards an HTTP request to the launcher's callback. A null url or header becomes an empty
 * string, and a null body becomes a zero-length array.
 */
package com.garvitor.unity3d.launcher

class SendHttpTask(
    private val launcher: UnityMainProcessLauncher,
    private val method: Int,
    private val url: String?,
    private val body: ByteArray?,
    private val header: String?,
    private val readTimeout: Int,
    private val writeTimeout: Int,
    private val connectTimeout: Int,
    private val tag: Int
) : () -> Unit {

    override fun invoke() {
        val requestUrl = url ?: ""
        // The callback receives an empty array rather than null when there is no body.
        val requestBody = body ?: ByteArray(0)
        val requestHeader = header ?: ""
        // readTimeout, writeTimeout, connectTimeout and tag pass through unchanged.
        launcher.getCallback()?.sendHttp(
            method,
            requestUrl,
            requestBody,
            requestHeader,
            readTimeout,
            writeTimeout,
            connectTimeout,
            tag
        )
    }
}
