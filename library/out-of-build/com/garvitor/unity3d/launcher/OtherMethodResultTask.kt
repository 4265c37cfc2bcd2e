/*
 * Defers delivery of a named method's result to the launcher until invoked.
 */
package com.garvitor.unity3d.launcher

import org.json.JSONObject

/** 回传其他方法的调用结果 */
class OtherMethodResultTask(
    private val launcher: SPMainGameLauncher,
    private val methodName: String?,
    private val resultStr: String?,
) : () -> Unit {
    override fun invoke() {
        if (methodName == null) return
        // A null result is sent as an empty JSON object.
        launcher.onOtherMethodResult(methodName, JSONObject(resultStr ?: "{}"))
    }
}
