package com.garvitor.unity3d.launcher

import org.json.JSONObject

class ReportExceptionTask(
    private val actExtJson: String?,
    private val launcher: UnityMainProcessLauncher,
    private val code: Int,
    private val message: String?,
    private val description: String?,
    private val detail: String?
) : () -> Unit {

    override fun invoke() {
        val extrasObj = if (actExtJson != null) {
            // If actExtJson is not valid JSON, the JSONObject constructor throws and no report is
            // sent.
            JSONObject(actExtJson)
        } else {
            JSONObject()
        }
        val processKey = "processName"
        val context = launcher.context
        val serviceId = launcher.serviceId
        // Empty unless both context and serviceId are set.
        val processName = if (context != null && serviceId != null) {
            context.packageName + ":hiyoGame" + serviceId
        } else {
            ""
        }
        // Replaces any processName already in the extras, e.g. "a.b:hiyoGame2" for package a.b and
        // serviceId 2.
        extrasObj.put(processKey, processName)
        val reportMessage = message ?: ""
        val reportDescription = description ?: ""
        val reportDetail = detail ?: ""
        val reportExtras = extrasObj.toString()
        val callback = launcher.getCallback()
        callback?.onReportException(code, reportMessage, reportDescription, reportDetail, reportExtras)
    }
}
