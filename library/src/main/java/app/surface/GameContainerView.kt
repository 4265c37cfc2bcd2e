/*
 * Holds a single rendering child, either a GameTextureView or a GameSurfaceView, and both forward
 * events to one shared SurfaceEventForwarder. updateShowView first tears down the current state
 * through disableShowView, then adds a new child only if the container is empty and sets
 * pendingShow. While pendingShow is set, a removed child is added back on a later UI post.
 * disablePlayer tells the game proxy the surface is gone, and it does so only when playerEnabled
 * goes from true to false.
 */
package app.surface

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import app.unity.launcher.GameProxy
import app.unity.launcher.LauncherLog
import java.util.concurrent.atomic.AtomicBoolean

internal class GameContainerView(context: Context) : FrameLayout(context) {
    internal val tag = "SPGameView"
    internal val pendingShow = AtomicBoolean()
    internal val playerEnabled = AtomicBoolean()
    private var childView: View? = null
    /**
     * Lazy, so one forwarder is created and shared by every child this container builds.
     */
    private val mViewCallback by lazy { SurfaceEventForwarder(this) }
    val surface: View?
        get() = childView

    internal var gameProcessProxy: GameProxy? = null
    fun updateShowView(useTexture: Boolean, gameProcessProxy: GameProxy) {
        disableShowView()
        LauncherLog.logInfo(tag, "updateShowView useTexture: $useTexture, child: $childCount")
        // Nonzero only if disableShowView left children behind, e.g. when removeAllViews threw and
        // the error was logged.
        if (childCount == 0) {
            this.gameProcessProxy = gameProcessProxy
            val newChild: View = if (useTexture) {
                GameTextureView(context).apply {
                    eventCallback = mViewCallback
                }
            } else {
                GameSurfaceView(context).apply {
                    eventCallback = mViewCallback
                }
            }
            // newChild is always a new object, so when a child is still tracked it is replaced.
            val currentChild = childView
            if (currentChild == null) {
                childView = newChild
                addView(newChild)
            } else if (currentChild != newChild) {
                removeView(currentChild)
                childView = newChild
                addView(newChild)
            }
            pendingShow.set(true)
        } else {
            LauncherLog.logWarn(tag, "updateShowView fail, child count is not zero: $childCount")
        }
    }

    fun disableShowView() {
        // The flag is cleared before removeAllViews, so onViewRemoved does not add the removed
        // child back; compareAndSet makes the forced disable run once per shown view.
        if (pendingShow.compareAndSet(true, false)) {
            disablePlayer(true)
        }
        try {
            if (childCount > 0) {
                LauncherLog.logInfo(tag, "reset current surface")
                gameProcessProxy = null
                childView = null
                removeAllViews()
            }
        } catch (error: Exception) {
            LauncherLog.logErrorWithCause(tag, "disableShowView error", error)
        }
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        LauncherLog.logInfo(tag, "onViewRemoved: ${child?.javaClass?.name}")
        // 展示中的子视图被移除时，重新添加回容器
        if (pendingShow.get() && childView == child) {
            post {
                // Checked again because the state can change before the posted block runs;
                // childCount 0 prevents a second add.
                if (pendingShow.get() && childView != null && childCount == 0) {
                    addView(childView)
                    disablePlayer(true)
                }
            }
        }
    }

    internal fun disablePlayer(force: Boolean) {
        // A call with force false does nothing.
        if (force && childCount > 0) {
            if (playerEnabled.compareAndSet(true, false)) {
                LauncherLog.logInfo(tag, "disablePlayer")
                gameProcessProxy?.onSurfaceDestroyed(null)
            }
        }
    }
}
