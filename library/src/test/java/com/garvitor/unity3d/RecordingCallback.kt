/*
 * Gives the launcher tests one observable trace: every callback lands in the caller's list in
 * arrival order, so a whole exchange can be compared with one list assertion. The only other state
 * is the fixed answer handed back to synchronous requests.
 */
package com.garvitor.unity3d

/**
 * Test host callback: records each event as its name followed by its values.
 */
class RecordingCallback(private val events: MutableList<String>, private val syncAnswer: String? = null) :
    IGameLauncher.ILauncherCallback {
    /**
     * Appends under the list's monitor so concurrent callbacks add whole entries. Nulls print as
     * "null" and maps use their toString, as in "onReceiveMessageSync q {a=1} 4". syncAnswer, null
     * by default, is what onReceiveMessageSync returns.
     */
    private fun add(vararg parts: Any?) {
        synchronized(events) { events.add(parts.joinToString(" ")) }
    }

    override fun onInitSuccess() = add("onInitSuccess")
    override fun onInitFailure(code: Int, reason: String?) = add("onInitFailure", code, reason)
    override fun onReady() = add("onReady")
    override fun onStartSuccess() = add("onStartSuccess")
    override fun onStartFailure(code: Int, reason: String?) = add("onStartFailure", code, reason)
    override fun onExitSuccess() = add("onExitSuccess")
    override fun onExitFailure(code: Int, reason: String?) = add("onExitFailure", code, reason)
    override fun onAddResourceSuccess(path: String) = add("onAddResourceSuccess", path)
    override fun onAddResourceFailure(path: String, errorCode: Int, reason: String?) =
        add("onAddResourceFailure", path, errorCode, reason)
    /**
     * isPostToMain is not recorded, so entries cannot tell posted delivery from direct delivery.
     */
    override fun onReceiveMessage(type: String, extra: Map<String, Any?>, tag: Int, isPostToMain: Boolean) =
        add("onReceiveMessage", type, extra, tag)
    override fun onReceiveMessageSync(type: String, extra: Map<String, Any?>, tag: Int): String? {
        add("onReceiveMessageSync", type, extra, tag)
        return syncAnswer
    }
    override fun onReportException(type: Int, location: String, message: String, content: String, extJson: String) =
        add("onReportException", type, location, message, content, extJson)
    override fun onReportStatistic(event: String, extraJson: String) = add("onReportStatistic", event, extraJson)
    /**
     * Byte arrays are decoded with the default charset, so entries read like "sendRpc ctx h b".
     */
    override fun sendRpc(context: String, header: ByteArray, body: ByteArray) =
        add("sendRpc", context, String(header), String(body))
    override fun openWebSocket(url: String, protocol: String?, tag: Int) = add("openWebSocket", url, protocol, tag)
    override fun sendWebSocketText(text: String, tag: Int) = add("sendWebSocketText", text, tag)
    override fun sendWebSocketBinary(binary: ByteArray, tag: Int) = add("sendWebSocketBinary", String(binary), tag)
    override fun closeWebSocket(tag: Int) = add("closeWebSocket", tag)
    /**
     * method is the number the launcher derived from the game's http_method text, 1 for both
     * "post" and "POST".
     */
    override fun sendHttp(method: Int, url: String, body: ByteArray, header: String, readTimeout: Int, writeTimeout: Int, connectTimeout: Int, tag: Int) =
        add("sendHttp", method, url, String(body), header, readTimeout, writeTimeout, connectTimeout, tag)
    override fun cancelHttp(tag: Int) = add("cancelHttp", tag)
    override fun downloadFile(url: String, tag: Int) = add("downloadFile", url, tag)
}
