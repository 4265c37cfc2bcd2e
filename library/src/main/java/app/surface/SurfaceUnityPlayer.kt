/*
 * Extends AbsUnityPlayer to host one game view, a GameTextureView or a GameSurfaceView, and to
 * drive the player's display, focus and pause state. surfaceAttached marks that a view is held,
 * and playerEnabled ensures the disable steps run only once per enable. If the held view is
 * removed while still attached, onViewRemoved puts it back on a later pass.
 */
package app.surface

import android.content.Context
import android.view.Surface
import android.view.View
import app.unity.launcher.LauncherLog
import com.unity3d.player.AbsUnityPlayer
import java.util.concurrent.atomic.AtomicBoolean

class SurfaceUnityPlayer(context: Context) : AbsUnityPlayer(context) {
    @JvmField
    internal val tag = "MainGameView"

    /**
     * Lazy, so one forwarder is built on first use and shared by every view this player creates.
     */
    private val viewCallback: SurfaceEventCallback by lazy {
        UnityPlayerEventForwarder(this)
    }

    @JvmField
    internal val surfaceAttached = AtomicBoolean(false)
    @JvmField
    internal val playerEnabled = AtomicBoolean(false)

    @Volatile
    private var surface: View? = null

    fun updateShowView(useTexture: Boolean) {
        disableShowView()

        LauncherLog.logInfo(tag, "updateShowView useTexture: $useTexture, child: $childCount")

        // disableShowView has just tried to remove all children, so a non-zero count means that
        // removal did not happen and no new view is added.
        if (childCount == 0) {
            val newSurface = if (useTexture) {
                GameTextureView(context).also {
                    it.eventCallback = viewCallback
                }
            } else {
                GameSurfaceView(context).also {
                    it.eventCallback = viewCallback
                }
            }

            if (surface == null) {
                surface = newSurface
                addView(surface)
            } else if (surface != newSurface) {
                removeView(surface)
                surface = newSurface
                addView(surface)
            }

            surfaceAttached.set(true)
        } else {
            LauncherLog.logWarn(tag, "updateShowView fail, child count is not zero: $childCount")
        }
    }

    fun disableShowView() {
        // Only the first caller after an attach forces the player off, and later calls skip it.
        if (surfaceAttached.compareAndSet(true, false)) {
            disablePlayer(true)
        }

        try {
            if (childCount > 0) {
                LauncherLog.logInfo(tag, "reset current surface")
                surface = null
                removeAllViews()
            }
        } catch (e: Exception) {
            LauncherLog.logErrorWithCause(tag, "disableShowView error", e)
        }
    }

    override fun getSurface(): View? {
        return surface
    }

    override fun hasSurface(): Boolean = false

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)

        LauncherLog.logInfo("NewSurfaceUnityPlayer", "onViewRemoved: ${child?.javaClass?.name}")
        // the field can still be null while the super constructor runs
        if (surfaceAttached?.get() == true && surface == child) {
            // Posted so the check runs after the removal completes, and it re-adds the view only
            // if it is still attached, still held and no child remains.
            post {
                if (surfaceAttached.get() && surface != null && childCount == 0) {
                    LauncherLog.logInfo(tag, "re add current surface because of onViewRemoved")
                    this@SurfaceUnityPlayer.addView(this@SurfaceUnityPlayer.surface)
                    disablePlayer(true)
                }
            }
        }
    }

    override fun show(unitySurface: Surface?) {
        // Display 0 gets the surface before resume and focus gain, and hide runs the same steps in
        // reverse order, ending with pause.
        displayChange(0, unitySurface)
        resume()
        windowFocusChanged(true)
    }

    override fun hide() {
        displayChange(0, null)
        windowFocusChanged(false)
        pause()
    }

    override fun change(unitySurface: Surface?) {
        displayChange(0, unitySurface)
    }

    fun disablePlayer(force: Boolean) {
        // With force false or no child view, nothing happens and playerEnabled keeps its value.
        if (force && childCount > 0) {
            if (playerEnabled.compareAndSet(true, false)) {
                LauncherLog.logInfo(tag, "disablePlayer")
                displayChange(0, null)
                windowFocusChanged(false)
                pause()
            }
        }
    }
}
