/*
 * Hosts one Unity render view inside a FrameLayout: a texture-based or surface-based view, chosen
 * per call to updateShowView. Each update first tears down any previous view through resetSurface,
 * which tells the old caller callback that the surface is gone. New child views get the shared
 * lazily built inner callback, while the caller's callback is kept for that teardown. The
 * surfaceAttached flag ties these steps together and lets onViewRemoved put the current view back
 * if something else removes it.
 */
package com.garvitor.unity3d.view

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.garvitor.gamebase.log.Log
import com.garvitor.unity3d.callback.EventCallback
import com.garvitor.unity3d.callback.InnerCallback
import java.util.concurrent.atomic.AtomicBoolean

class MainGameView(context: Context, launcherId: Int) : FrameLayout(context) {
    private val logTag = "MainGameView_$launcherId"

    private var currentView: View? = null

    /**
     * Set once a view is added; cleared by compareAndSet in resetSurface, so
     * onSurfaceChanged(null) fires at most once per attach.
     */
    private val surfaceAttached = AtomicBoolean(false)

    private var eventCallback: EventCallback? = null

    /**
     * Built once from this layout and reused by every child view created later.
     */
    private val mInnerCallback: EventCallback by lazy {
        InnerCallback(this)
    }


    fun updateShowView(useTexture: Boolean, eventCallback: EventCallback) {
        // Clears currentView first, so the branch below runs on a fresh layout.
        resetSurface()
        Log.i(logTag, "updateShowView useTexture: $useTexture, child: $childCount")

        if (currentView == null) {
            this.eventCallback = eventCallback
            val newView =
                if (useTexture) {
                    UnityTextureView(context).apply {
                        this.eventCallback = mInnerCallback
                    }
                } else {
                    UnitySurfaceView(context).apply {
                        this.eventCallback = mInnerCallback
                    }
                }


            if (currentView == null) {
                currentView = newView
                addView(newView)
            } else if (currentView != newView) {
                this.removeView(currentView)
                currentView = newView
                addView(newView)
            }
            surfaceAttached.set(true)
        } else {
            Log.w(logTag, "updateShowView fail, child count is not zero: $childCount")
        }
    }


    fun resetSurface() {
        val oldEventCallback = eventCallback
        //reset event callback
        if (surfaceAttached.compareAndSet(true, false)
            && currentView != null
            && oldEventCallback != null
        ) {
            oldEventCallback.onSurfaceChanged(null)
        }
        if (currentView != null) {
            Log.i(logTag, "reset current surface")
            // currentView is nulled before removeAllViews, so onViewRemoved no longer matches the
            // child and does not re-add it.
            eventCallback = null
            currentView = null
            this.removeAllViews()
        }
    }


    fun getSurface(): View? {
        return currentView
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        Log.i(logTag, "onViewRemoved: ${child?.javaClass?.name}")
        if (surfaceAttached.get() && child == currentView) {
            // Re-adding is deferred until the current removal has finished.
            post {
                reAddSurface(this)
            }
        }
    }

    private companion object {
        // Puts the current view back if it was removed while the surface is still in use
        fun reAddSurface(game: MainGameView) {
            // Requires an empty layout, so a view already put back is not added a second time.
            if (game.surfaceAttached.get() && game.currentView != null && game.childCount == 0) {
                Log.i(game.logTag, "re add current surface because of onViewRemoved")
                game.addView(game.currentView)
            }
        }
    }
}
