/*
 * Sends an exception report to the launcher's callback. It first adds a processName entry to the
 * extras JSON built from extJson, then passes the extras on as a string. Null location, message
 * and content become empty strings.
 */
package com.garvitor.unity3d.launcher

import org.json.JSONObject

class ReportExceptionTask(
    private val extJson: String?,
    private val launcher: UnityMainProcessLauncher,
    private val type: Int,
    private val location: String?,
    private val message: String?,
    private val content: String?
) : () -> Unit {

    override fun invoke() {
        val extrasObj = if (extJson != null) {
            // If extJson is not valid JSON, the JSONObject constructor throws and no report is
            // sent.
            JSONObject(extJson)
        } else {
            JSONObject()
        }
        val processKey = "processName"
        val context = launcher.context
        val serviceId = launcher.serviceId
        // The name is built only when both context and serviceId are non-null: the package name,
        // then ":hiyoGame", then the service id. Otherwise processName is still written, with an
        // empty value.
        val processName = if (context != null && serviceId != null) {
            context.packageName + ":hiyoGame" + serviceId
        } else {
            ""
        }
        // put replaces any processName already present in extJson.
        extrasObj.put(processKey, processName)
        val reportLocation = location ?: ""
        val reportMessage = message ?: ""
        val reportContent = content ?: ""
        val reportExtras = extrasObj.toString()
        launcher.getCallback()?.onReportException(type, reportLocation, reportMessage, reportContent, reportExtras)
    }
}
