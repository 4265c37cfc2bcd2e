/*
 * Passes a download url and id to the launcher's callback, turning a null url into an empty
 * string.
 */
package com.garvitor.unity3d.launcher

class DownloadFileTask(
    private val launcher: UnityMainProcessLauncher,
    private val url: String?,
    private val id: Int
) : () -> Unit {

    override fun invoke() {
        val downloadUrl = url ?: ""
        launcher.getCallback()?.downloadFile(downloadUrl, id)
    }
}
