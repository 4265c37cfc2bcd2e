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
        // This replaces any earlier delegate. Until one is set, every forwarded call is silently
        // dropped.
        this.delegate = callback
    }

    /**
     * With no interceptor set, nothing is intercepted and every event is forwarded.
     */
    private fun isIntercepted(eventName: String): Boolean {
        return interceptor?.shouldIntercept(eventName) ?: false
    }

    /**
     * Only the seven lifecycle callbacks, onInit*, onReady, onStart* and onExit*, consult the
     * interceptor. Each passes its own method name as the event key, so a renamed key stops
     * matching the interceptor.
     */
    override fun onInitSuccess() {
        if (!isIntercepted("onInitSuccess")) {
            delegate?.onInitSuccess()
        }
    }

    override fun onInitFailure(code: Int, msg: String?) {
        if (!isIntercepted("onInitFailure")) {
            delegate?.onInitFailure(code, msg)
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

    override fun onStartFailure(code: Int, msg: String?) {
        if (!isIntercepted("onStartFailure")) {
            delegate?.onStartFailure(code, msg)
        }
    }

    override fun onExitSuccess() {
        if (!isIntercepted("onExitSuccess")) {
            delegate?.onExitSuccess()
        }
    }

    override fun onExitFailure(code: Int, msg: String?) {
        if (!isIntercepted("onExitFailure")) {
            delegate?.onExitFailure(code, msg)
        }
    }

    /**
     * From here on, the resource, reporting, messaging, network and option callbacks bypass the
     * interceptor and always reach the delegate when one is set.
     */
    override fun onAddResourceSuccess(url: String?) {
        delegate?.onAddResourceSuccess(url)
    }

    override fun onAddResourceFailure(url: String?, code: Int, msg: String?) {
        delegate?.onAddResourceFailure(url, code, msg)
    }

    override fun reportEvent(evt: String?, dict: Map<Any?, Any?>?, metaData: Int, reliable: Boolean) {
        delegate?.reportEvent(evt, dict, metaData, reliable)
    }

    override fun request(req: String?, dict: Map<Any?, Any?>?, metaData: Int): String {
        // Without a delegate, request returns an empty string and onCrashHappen returns false. Callers
        // cannot tell these from real replies.
        return delegate?.request(req, dict, metaData) ?: ""
    }

    override fun reportError(code: Int, msg: String?, ext: String?, evt: String?, dict: String?) {
        delegate?.reportError(code, msg, ext, evt, dict)
    }

    override fun onMessage(type: String?, message: String?) {
        delegate?.onMessage(type, message)
    }

    override fun sendRpc(flags: String?, req: ByteArray?, reply: ByteArray?) {
        delegate?.sendRpc(flags, req, reply)
    }

    override fun openWebSocket(url: String?, protocols: String?, id: Int) {
        delegate?.openWebSocket(url, protocols, id)
    }

    override fun sendWebSocketText(text: String?, id: Int) {
        delegate?.sendWebSocketText(text, id)
    }

    override fun sendWebSocketBinary(bytes: ByteArray?, id: Int) {
        delegate?.sendWebSocketBinary(bytes, id)
    }

    override fun closeWebSocket(id: Int) {
        delegate?.closeWebSocket(id)
    }

    override fun sendHttp(
        id: Int, url: String?, body: ByteArray?, method: String?,
        tag: Int, flags: Int, contentType: Int, timeoutMs: Int
    ) {
        delegate?.sendHttp(id, url, body, method, tag, flags, contentType, timeoutMs)
    }

    override fun cancelHttp(id: Int) {
        delegate?.cancelHttp(id)
    }

    override fun downloadFile(id: String?, fileName: Int) {
        delegate?.downloadFile(id, fileName)
    }

    override fun onCrashHappen(opt: String?, value: String?, reliable: Boolean): Boolean {
        return delegate?.onCrashHappen(opt, value, reliable) ?: false
    }

    override fun onGetFpsCallback(from: Int, to: Int) {
        delegate?.onGetFpsCallback(from, to)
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
