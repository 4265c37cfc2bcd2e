/*
 * Relays input and surface lifecycle events from a game view to the container's gameProcessProxy.
 * Input handlers call the proxy only when it is non-null and report true either way. A created
 * surface reaches the proxy only while a show is pending, the container has a child, and
 * playerEnabled flips from false to true. A changed surface is passed on only while the player is
 * enabled. A destroyed surface asks the container to disable the player, passing pendingShow as
 * the force flag.
 */
package app.surface

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import app.unity.launcher.LauncherLog

internal class SurfaceEventForwarder(private val container: GameContainerView) : SurfaceEventCallback {
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        container.gameProcessProxy?.onKeyDown(keyCode, event)
        // Returning true even when the proxy is null means the view counts the event as consumed
        // and does not handle it further.
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        container.gameProcessProxy?.onKeyUp(keyCode, event)
        return true
    }

    override fun onTouch(event: MotionEvent?): Boolean {
        container.gameProcessProxy?.onTouchEvent(event)
        return true
    }

    override fun onKeyMultiple(
        keyCode: Int,
        repeatCount: Int,
        event: KeyEvent?
    ): Boolean {
        container.gameProcessProxy?.onKeyMultiple(keyCode, repeatCount, event)
        return true
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        container.gameProcessProxy?.onKeyLongPress(keyCode, event)
        return true
    }

    override fun onGenericMotion(event: MotionEvent?): Boolean {
        container.gameProcessProxy?.onGenericMotionEvent(event)
        return true
    }

    override fun surfaceCreated(surface: Surface?) {
        LauncherLog.logInfo(container.tag, "surfaceCreated: ${container.childCount}")
        if (container.pendingShow.get()) {
            if (container.childCount > 0) {
                // The compare-and-set passes the surface on once per enable cycle; a second create
                // before the player is disabled is dropped.
                if (container.playerEnabled.compareAndSet(false, true)) {
                    LauncherLog.logInfo(container.tag, "ablePlayer")
                    container.gameProcessProxy?.onSurfaceCreated(surface)
                }
            }
        }
    }

    override fun surfaceChanged(surface: Surface?, format: Int, width: Int, height: Int) {
        LauncherLog.logInfo(container.tag, "surfaceChanged: ${container.childCount}")
        if (container.pendingShow.get()) {
            if (container.playerEnabled.get() && container.childCount > 0) {
                // Nothing is sent before a create has enabled the player, so a change never
                // arrives ahead of the first surface.
                container.gameProcessProxy?.onSurfaceChanged(surface)
            }
        }
    }

    override fun surfaceDestroyed(surface: Surface?) {
        LauncherLog.logInfo(container.tag, "surfaceDestroyed: ${container.childCount}")
        container.disablePlayer(container.pendingShow.get())
    }
}
