package com.unity3d.player;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.garvitor.gamebase.GameBaseThreadHandler;
import com.garvitor.gamebase.log.Log;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets several launchers, each with an int id, share one UnityPlayer. It records which ids have
 * shown a surface and which id is on the display. It pushes the chosen surface to UnityPlayer's
 * private updateDisplayInternal on display 0 through cached reflection. The first shown surface
 * resumes and focuses the player. Destroying the last tracked id detaches the display, then
 * unfocuses and pauses the player. resume, pause and windowFocusChanged run on the main thread
 * behind atomic flags, so UnityPlayer sees only real state changes. Quit and unload notices fan
 * out to the registered listeners.
 */
public class BasicUnityPlayer extends UnityPlayer {

    public static final String TAG = "AbsUnityPlayer";

    /**
     * These flags record what was last passed on to UnityPlayer. They change only inside the
     * posted main-thread runnables.
     */
    public final AtomicBoolean mResumed = new AtomicBoolean(false);
    public final AtomicBoolean mFocused = new AtomicBoolean(false);
    /**
     * A copy-on-write list lets listeners be added or removed while a quit or unload notice is
     * being iterated.
     */
    public final CopyOnWriteArrayList<IUnityPlayerLifecycleEvents> mPlayerLifecycleEvents = new CopyOnWriteArrayList<>();
    /**
     * The class and method are filled lazily by actualDisplayChange and reused afterwards.
     */
    public volatile Class mSourceUnityPlayerClz;
    public volatile Method mInternalDisplayMethod;
    /**
     * Only ids passed to surfaceCreated are recorded here. An id is dropped by deletion, not by
     * storing false.
     */
    public final SparseBooleanArray mRunningArray = new SparseBooleanArray();
    /**
     * Each shown launcher's latest surface, and the launcher whose surface is on the display.
     */
    public final SparseArray<Surface> mSurfaceArray = new SparseArray<>();
    /**
     * This value is meaningful only while mRunningArray is non-empty.
     */
    public int mDisplayedId;

    public BasicUnityPlayer(Context context) {
        this(context, null);
    }

    /**
     * A null listener is ignored by addPlayerLifecycleEvent. removeAllViews drops any child views
     * the superclass constructor attached, so rendering goes only to surfaces passed in by
     * launchers.
     */
    public BasicUnityPlayer(Context context, IUnityPlayerLifecycleEvents listener) {
        super(context, null);
        addPlayerLifecycleEvent(listener);
        removeAllViews();
    }

    public boolean displayChanged(int launcherId, Surface surface) {
        return false;
    }

    /**
     * The newest shown launcher takes the display. Resuming and focusing again on later shows do
     * nothing, because of the flags.
     */
    public void surfaceCreated(int launcherId, Surface surface) {
        Log.i(TAG, "show launcherId: %d", launcherId);
        mRunningArray.put(launcherId, true);
        mSurfaceArray.put(launcherId, surface);
        mDisplayedId = launcherId;
        actualDisplayChange(0, surface);
        GameBaseThreadHandler.INSTANCE.postMain(() -> {
            this.resume();
            this.windowFocusChanged(true);
        });
    }

    /**
     * This does not mark the id as running. An id seen only here still takes the display, but its
     * later surfaceDestroyed is ignored.
     */
    public void surfaceChanged(int launcherId, Surface surface) {
        Log.i(TAG, "change launcherId: %d", launcherId);
        mSurfaceArray.put(launcherId, surface);
        mDisplayedId = launcherId;
        actualDisplayChange(0, surface);
    }

    public void surfaceDestroyed(int launcherId) {
        boolean allDestroyed = false;
        // Ids never shown are ignored, so a stray destroy cannot stop rendering. Example: with ids
        // 1 and 2 shown, 2 last, destroying 2 puts 1's surface back on the display, and destroying
        // 1 then detaches it.
        if (mRunningArray.get(launcherId)) {
            mRunningArray.delete(launcherId);
            mSurfaceArray.delete(launcherId);
            allDestroyed = mRunningArray.size() == 0;
            if (!allDestroyed && mDisplayedId == launcherId) {
                // SparseArray keys are kept in ascending order, so this picks the smallest
                // remaining id. For example, with 1, 4 and 7 shown and 7 displayed, destroying 7
                // displays 1, not 4.
                mDisplayedId = mRunningArray.keyAt(0);
                actualDisplayChange(0, mSurfaceArray.get(mDisplayedId));
            }
        }
        if (allDestroyed) {
            Log.i(TAG, "hide launcherId: " + launcherId);
            actualDisplayChange(0, null);
            GameBaseThreadHandler.INSTANCE.postMain(() -> {
                this.windowFocusChanged(false);
                this.pause();
            });
        }
    }

    /**
     * The contains check skips a listener that is already registered, so each one is notified
     * once.
     */
    public void addPlayerLifecycleEvent(@Nullable IUnityPlayerLifecycleEvents listener) {
        if (listener == null) return;
        if (!this.mPlayerLifecycleEvents.contains(listener)) {
            this.mPlayerLifecycleEvents.add(listener);
        }
    }

    public boolean removePlayerLifecycleEvent(@Nullable IUnityPlayerLifecycleEvents listener) {
        if (listener == null) return false;
        return this.mPlayerLifecycleEvents.remove(listener);
    }


    public void unload() {
    }

    @Override
    public void resume() {
        GameBaseThreadHandler.INSTANCE.postMain(() -> {
            // compareAndSet turns repeated resume calls into no-ops until a pause succeeds.
            // BasicUnityPlayer.super is needed to reach the superclass method from inside the
            // lambda.
            if (mResumed.compareAndSet(false, true)) {
                Log.i(TAG, "resume");
                BasicUnityPlayer.super.resume();
            }
        });
    }

    @Override
    public void pause() {
        GameBaseThreadHandler.INSTANCE.postMain(() -> {
            if (mResumed.compareAndSet(true, false)) {
                Log.i(TAG, "pause");
                BasicUnityPlayer.super.pause();
            }
        });
    }

    @Override
    public void windowFocusChanged(boolean hasFocus) {
        GameBaseThreadHandler.INSTANCE.postMain(() -> {
            // This passes only when the flag differs from hasFocus. The flag starts false, so
            // windowFocusChanged(false) before any true is dropped.
            if (mFocused.compareAndSet(!hasFocus, hasFocus)) {
                Log.i(TAG, "windowFocusChanged: " + hasFocus);
                BasicUnityPlayer.super.windowFocusChanged(hasFocus);
            }
        });
    }

    @Override
    public void onUnityPlayerQuitted() {
        // The superclass handles the event first, then listeners are called in registration order.
        super.onUnityPlayerQuitted();
        Log.w(TAG, "onUnityPlayerQuitted");
        for (IUnityPlayerLifecycleEvents listener : mPlayerLifecycleEvents) {
            listener.onUnityPlayerQuitted();
        }
    }

    @Override
    public void onUnityPlayerUnloaded() {
        super.onUnityPlayerUnloaded();
        Log.w(TAG, "onUnityPlayerUnloaded");
        for (IUnityPlayerLifecycleEvents listener : mPlayerLifecycleEvents) {
            listener.onUnityPlayerUnloaded();
        }
    }

    public void reportError(String tag, String message) {
        Log.e(tag, message);
    }

    public void addPhoneCallListener() {
    }

    // Calls UnityPlayer's private updateDisplayInternal through reflection
    public void actualDisplayChange(final int displayId, final Surface surface) {
        try {
            // The class and method are resolved once and reused on every later call.
            if (mSourceUnityPlayerClz == null) {
                mSourceUnityPlayerClz = Class.forName("com.unity3d.player.UnityPlayer");
            }
            if (mInternalDisplayMethod == null) {
                mInternalDisplayMethod = mSourceUnityPlayerClz.getDeclaredMethod("updateDisplayInternal", int.class, Surface.class);
            }
            mInternalDisplayMethod.setAccessible(true);
            // Invoking on this reaches the superclass's private method for this instance. A null
            // surface detaches display 0.
            mInternalDisplayMethod.invoke(this, displayId, surface);
        } catch (Exception e) {
            // Any failure, such as a missing method or an exception thrown inside the call, is
            // only logged. The display stays as it was, and the caller is not told.
            Log.e(TAG, "displayChange error", e);
        }
    }
}
