/*
 * Forwards each GameCallbackStub call to a replaceable delegate and lets an optional
 * EventInterceptor block the seven init, start, exit and ready callbacks by method name. Calls
 * made before setDelegate are dropped. The resource, reporting, network, crash and FPS callbacks
 * are never offered to the interceptor. Each call reads the delegate and interceptor as they are
 * at that moment, so swapping either one affects only later calls.
 */
package app.unity.launcher

/**
 * 可委托的回调转发器
 * 将回调转发给委托对象，生命周期事件可由拦截器按事件名拦截
 */
internal class DelegatingCallback : GameCallback.GameCallbackStub() {

    /**
     * 实际的回调委托对象
     */
    private var delegate: GameCallback.GameCallbackStub? = null

    /**
     * 回调拦截器
     */
    var interceptor: EventInterceptor? = null

    /**
     * 设置委托对象
     */
    fun setDelegate(callback: GameCallback.GameCallbackStub) {
        // Replaces any earlier delegate. This class offers no way to set it back to null.
        this.delegate = callback
    }

    private fun isIntercepted(eventName: String): Boolean {
        // With no interceptor set, nothing is blocked. For example, an interceptor returning event
        // == "onReady" stops only onReady, and all other events still reach the delegate.
        return interceptor?.shouldIntercept(eventName) ?: false
    }

    override fun onInitSuccess() {
        if (!isIntercepted("onInitSuccess")) {
            delegate?.onInitSuccess()
        }
    }

    /**
     * An intercepted failure is dropped entirely: its code and message reach neither the delegate
     * nor any other handler.
     */
    override fun onInitFailure(code: Int, message: String?) {
        if (!isIntercepted("onInitFailure")) {
            delegate?.onInitFailure(code, message)
        }
    }

    override fun onReady() {
        if (!isIntercepted("onReady")) {
            delegate?.onReady()
        }
    }

    override fun onStartSuccess() {
        if (!isIntercepted("onStartSuccess")) {
            delegate?.onStartSuccess()
        }
    }

    override fun onStartFailure(code: Int, message: String?) {
        if (!isIntercepted("onStartFailure")) {
            delegate?.onStartFailure(code, message)
        }
    }

    override fun onExitSuccess() {
        if (!isIntercepted("onExitSuccess")) {
            delegate?.onExitSuccess()
        }
    }

    override fun onExitFailure(code: Int, message: String?) {
        if (!isIntercepted("onExitFailure")) {
            delegate?.onExitFailure(code, message)
        }
    }

    /**
     * The interceptor is never checked from here to the end of the class, so these calls reach the
     * delegate whenever one is set.
     */
    override fun onAddResourceSuccess(resource: String?) {
        delegate?.onAddResourceSuccess(resource)
    }

    override fun onAddResourceFailure(resource: String?, code: Int, message: String?) {
        delegate?.onAddResourceFailure(resource, code, message)
    }

    override fun reportEvent(name: String?, params: Map<Any?, Any?>?, tag: Int, isPostToMain: Boolean) {
        delegate?.reportEvent(name, params, tag, isPostToMain)
    }

    override fun request(name: String?, params: Map<Any?, Any?>?, tag: Int): String {
        // Without a delegate, request returns an empty string and onCrashHappen returns false. Callers
        // cannot tell these from real replies.
        return delegate?.request(name, params, tag) ?: ""
    }

    override fun reportError(type: Int, location: String?, message: String?, content: String?, extJson: String?) {
        delegate?.reportError(type, location, message, content, extJson)
    }

    override fun onMessage(key: String?, value: String?) {
        delegate?.onMessage(key, value)
    }

    /**
     * Ids are passed through unchanged. Matching later replies to requests depends on the delegate
     * keeping them.
     */
    override fun sendRpc(name: String?, header: ByteArray?, payload: ByteArray?) {
        delegate?.sendRpc(name, header, payload)
    }

    override fun openWebSocket(url: String?, protocol: String?, id: Int) {
        delegate?.openWebSocket(url, protocol, id)
    }

    override fun sendWebSocketText(text: String?, id: Int) {
        delegate?.sendWebSocketText(text, id)
    }

    override fun sendWebSocketBinary(data: ByteArray?, id: Int) {
        delegate?.sendWebSocketBinary(data, id)
    }

    override fun closeWebSocket(id: Int) {
        delegate?.closeWebSocket(id)
    }

    override fun sendHttp(
        method: Int, url: String?, body: ByteArray?, header: String?,
        readTimeout: Int, writeTimeout: Int, connectTimeout: Int, requestId: Int
    ) {
        delegate?.sendHttp(method, url, body, header, readTimeout, writeTimeout, connectTimeout, requestId)
    }

    override fun cancelHttp(requestId: Int) {
        delegate?.cancelHttp(requestId)
    }

    override fun downloadFile(url: String?, requestId: Int) {
        delegate?.downloadFile(url, requestId)
    }

    /**
     * The delegate's Boolean result is returned to the caller as is.
     */
    override fun onCrashHappen(traceLog: String?, message: String?, isNativeCrash: Boolean): Boolean {
        return delegate?.onCrashHappen(traceLog, message, isNativeCrash) ?: false
    }

    /**
     * The fps and frameCount values are forwarded without any checks or rate limiting.
     */
    override fun onGetFpsCallback(fps: Int, frameCount: Int) {
        delegate?.onGetFpsCallback(fps, frameCount)
    }

    /**
     * 回调拦截器接口
     */
    fun interface EventInterceptor {
        /**
         * 判断是否应该拦截该事件
         * @param event 事件名称
         * @return true 表示拦截该事件，不继续传递给委托对象
         */
        fun shouldIntercept(event: String): Boolean
    }
}
