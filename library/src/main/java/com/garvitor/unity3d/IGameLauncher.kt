/*
 * Declares the two-way contract between a host app and a game launcher. The host calls init, start
 * and exit, forwards Activity lifecycle and memory events, and sends messages or resource paths to
 * the game. The game side reports results and asks the host for RPC, WebSocket, HTTP and download
 * work through ILauncherCallback. Those requests carry an Int tag. The launcher's matching result
 * methods take a tag as well, which lets each result be paired with the request that caused it.
 */
package com.garvitor.unity3d

import android.app.Activity
import android.view.View
import androidx.annotation.Keep
import androidx.annotation.MainThread

@Keep
interface IGameLauncher {

    @Keep
    interface ILauncherCallback {

        @MainThread
        fun onInitSuccess()
        @MainThread
        fun onInitFailure(code: Int, reason: String?)


        @MainThread
        fun onReady()

        @MainThread
        fun onStartSuccess()
        @MainThread
        fun onStartFailure(code: Int, reason: String?)

        @MainThread
        fun onExitSuccess()
        @MainThread
        fun onExitFailure(code: Int, reason: String?)

        @MainThread
        fun onAddResourceSuccess(path: String)
        @MainThread
        fun onAddResourceFailure(path: String, errorCode: Int, reason: String?)

        /**
         * The receiver gets isPostToMain as a plain flag. Nothing in this interface moves the call
         * onto another thread.
         */
        fun onReceiveMessage(type: String, extra: Map<String, Any?>, tag: Int, isPostToMain: Boolean)

        /**
         * 同步接收消息 需立刻返回结果
         */
        fun onReceiveMessageSync(type: String, extra: Map<String, Any?>, tag: Int): String?

        /**
         * 上报游戏内抛出的异常
         */
        fun onReportException(type: Int, location: String, message: String, content: String, extJson: String)
        fun onReportStatistic(event: String, extraJson: String)

        fun sendRpc(context: String, header: ByteArray, body: ByteArray)

        // region websocket
        fun openWebSocket(url: String, protocol: String?, tag: Int)
        fun sendWebSocketText(text: String, tag: Int)
        fun sendWebSocketBinary(binary: ByteArray, tag: Int)
        fun closeWebSocket(tag: Int)
        // end region

        // region http
        fun sendHttp(method:Int, url: String, body: ByteArray, header: String, readTimeout: Int, writeTimeout: Int, connectTimeout: Int, tag: Int)
        /**
         * Takes only the tag. A tag must therefore pick out a single pending request for the
         * cancel to reach it.
         */
        fun cancelHttp(tag: Int)
        // end region

        //region download
        fun downloadFile(url: String, tag: Int)
        //endregion
    }

    // 设置外部监听辅助
    fun setCallback(callback: ILauncherCallback?)

    // 获取执行实例的ID
    val instanceId: Int

    // 获取游戏的名称
    val gameName: String?

    /**
     * 初始化
     */
    fun init(activity: Activity?, params: Map<String, Any?>)
    /**
     * 启动游戏
     */
    fun start(activity: Activity?, params: Map<String, Any?>)

    /**
     * Has no return value. The callback's onExitSuccess and onExitFailure exist to report its
     * outcome.
     */
    fun exit()

    // 可以获取View对象
    fun getView(): View?

    fun getSurface(): View?

    // 发消息给Unity
    fun sendMessage(action: String, extra: Map<String, Any?>, tag: Int)

    // 外部添加资源包
    fun addResource(path: String)

    // Activity 生命周期
    fun onResume()

    fun onPause()

    fun onDestroy()

    fun onWindowFocusChanged(hasFocus: Boolean)

    // 给予实例 RPC数据注入
    fun onRpcBroadcast(context: String, header: ByteArray, body: ByteArray)

    // Websocket 回调
    fun onWebSocketOpen(protocol: String?, tag: Int)
    fun onWebSocketText(text: String, tag: Int)
    fun onWebSocketBinary(binary: ByteArray, tag: Int)
    fun onWebSocketFailure(error: String?, tag: Int)
    fun onWebSocketClose(reason: String?, tag: Int)

    // Http 回调
    fun onHttpResponse(status: Int, header: String?, body: ByteArray, tag: Int)
    fun onHttpFailure(reason: String?, tag: Int)

    //region Download回调
    /**
     *  path: 下载到手机的文件路径
     *  fromCache: 此文件是从缓存拿的
     *  tag: 下载标识
     */
    fun onDownloadSuccess(path: String, fromCache: Boolean, tag: Int)
    fun onDownloadFailure(reason: String?, tag: Int)
    fun onDownloadProgress(download: Int, total: Long, tag: Int)
    //endregion

    // 内存告急
    fun onLowMemory()

}
