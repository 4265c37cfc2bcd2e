package app.unity.launcher

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * 主线程与队列线程分发工具
 *
 * - 主线程：直接执行或投递到主线程 Handler
 * - 队列线程：投递到独立的 HandlerThread 中执行
 */
object MainDispatcher {

    /**
     * 主线程 Handler（懒加载）
     */
    private val mainThreadHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * 队列线程 Handler（懒加载）
     */
    private val workerHandler: Handler by lazy {
        // The thread starts on first use of workerHandler and is never quit. All worker tasks run
        // one at a time, in the order posted.
        HandlerThread("unity_launcher_queue_thread").apply {
            start()
        }.let { handlerThread ->
            Handler(handlerThread.looper)
        }
    }

    /**
     * 获取主线程 Handler
     *
     * @return 主线程 Handler 实例
     */
    fun getMainHandler(): Handler {
        return mainThreadHandler
    }

    /**
     * 在主线程执行任务
     *
     * @param task 要执行的任务
     */
    fun runOnMainThread(task: Runnable) {
        // On the main thread the task runs synchronously and finishes before this returns. From
        // any other thread it is only queued and runs later.
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            task.run()
        } else {
            getMainHandler().post(task)
        }
    }

    /**
     * 在队列线程执行任务
     *
     * @param task 要执行的任务
     */
    fun postToWorker(task: Runnable) {
        workerHandler.post(task)
    }

    /**
     * 在队列线程延迟执行任务
     *
     * @param task 要执行的任务
     * @param delayMillis 延迟毫秒数
     */
    fun postToWorkerDelayed(task: Runnable, delayMillis: Long) {
        // A zero or negative delay goes through a plain post instead of postDelayed.
        if (delayMillis <= 0) {
            postToWorker(task)
        } else {
            workerHandler.postDelayed(task, delayMillis)
        }
    }
}
