/*
 * Wraps UnityPlayer so that lifecycle calls reach it only on real state changes. resume, pause and
 * windowFocusChanged are posted to the main thread through MainDispatcher, and each is forwarded
 * to the superclass only when its atomic flag actually flips, so repeated calls are ignored.
 * unload is forwarded at most once, guarded by mUnloaded. The superclass's quit and unload
 * callbacks are passed on to listeners held in a copy-on-write list. Subclasses decide whether
 * UnityPlayer's own child views are kept and supply show, hide and change for a surface, while
 * displayChange reaches a UnityPlayer method by reflection.
 */
package com.unity3d.player;

import app.unity.launcher.MainDispatcher;
import app.unity.launcher.LauncherLog;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbsUnityPlayer extends UnityPlayer {
    /**
     * Set by unload and never reset here; it also gates listener notification in
     * onUnityPlayerUnloaded, so an unload that did not start through this class's unload reaches
     * no listener.
     */
    public boolean mUnloaded = false;
    /**
     * Callbacks iterate over a snapshot, so listeners may be added or removed from other threads
     * while a notification is running.
     */
    public final CopyOnWriteArrayList<IUnityPlayerLifecycleEvents> mPlayerLifecycleEvents = new CopyOnWriteArrayList<>();

    public static final String TAG = "AbsUnityPlayer";
    /**
     * Holds the last resume or pause state forwarded to UnityPlayer; compareAndSet makes each
     * forward happen only on a transition.
     */
    public final AtomicBoolean mResumed = new AtomicBoolean(false);
    public final AtomicBoolean mFocused = new AtomicBoolean(false);

    /**
     * Filled lazily by displayChange and then reused; volatile so a value set on one thread is
     * visible on others.
     */
    public volatile Method mInternalDisplayMethod;
    public volatile Class mSourceUnityPlayerClz;

    public AbsUnityPlayer(Context context) {
        this(context, null);
    }

    public AbsUnityPlayer(Context context, IUnityPlayerLifecycleEvents unityPlayerLifecycleEvents) {
        // Listeners are kept in mPlayerLifecycleEvents instead of being handed to the superclass,
        // which receives null.
        super(context, null);
        addPlayerLifecycleEvent(unityPlayerLifecycleEvents);
        // Runs after the superclass constructor, so any views UnityPlayer added during
        // construction already exist and can be removed.
        checkRemoveOrigin();
    }

    private void checkRemoveOrigin() {
        if (!hasSurface()) {
            removeAllViews();
        }
    }

    /**
     * Whether the views created by {@link UnityPlayer} are kept; if not, they are removed on construction.
     *
     * @return {@code true} to keep the original views; {@code false} otherwise.
     */
    public abstract boolean hasSurface();

    /**
     * Handles display (screen) changes dynamically.
     *
     * @param displayIndex The index of the updated display.
     * @param surface      The new surface associated with the display.
     * @return {@code true} if the display change was handled; {@code false} otherwise.
     */
    public boolean displayChanged(int displayIndex, Surface surface) {
        return false;
    }

    /**
     * Returns the first SurfaceView child in index order, or null if there is none, for example
     * after checkRemoveOrigin cleared the children.
     */
    public View getSurface() {
        for (int i = 0; i < getChildCount(); i++) {
            final View childAt = getChildAt(i);
            if (childAt instanceof SurfaceView) {
                return childAt;
            }
        }
        return null;
    }

    /**
     * Shows the player on the given surface.
     *
     * @param surface The surface to display.
     */
    public abstract void show(Surface surface);

    /**
     * Hides the player surface.
     */
    public abstract void hide();

    /**
     * Updates the current player surface.
     *
     * @param surface The new surface to use.
     */
    public abstract void change(Surface surface);

    public void addPlayerLifecycleEvent(@Nullable IUnityPlayerLifecycleEvents playerLifecycleEvents) {
        if (playerLifecycleEvents == null) {
            return;
        }
        // Duplicates, compared with equals, are skipped so a listener is notified once per event.
        if (!mPlayerLifecycleEvents.contains(playerLifecycleEvents)) {
            mPlayerLifecycleEvents.add(playerLifecycleEvents);
        }
    }

    public boolean removePlayerLifecycleEvent(@Nullable IUnityPlayerLifecycleEvents unityPlayerLifecycleEvents) {
        if (unityPlayerLifecycleEvents == null) {
            return false;
        }
        // False for a listener that was never registered.
        return mPlayerLifecycleEvents.remove(unityPlayerLifecycleEvents);
    }

    @Override
    public void unload() {
        // A second call only logs a warning and does not reach the superclass.
        if (!mUnloaded) {
            LauncherLog.logInfo(TAG, "unload success");
            mUnloaded = true;
            super.unload();
        } else {
            LauncherLog.logWarn(TAG, "unload fail");
        }
    }

    @Override
    public void resume() {
        MainDispatcher.INSTANCE.runOnMainThread(() -> {
            // The flag is tested inside the posted task, so calls are settled in the order they
            // run on the main thread; a resume while already resumed does nothing.
            if (mResumed.compareAndSet(false, true)) {
                LauncherLog.logInfo(TAG, "resume");
                super.resume();
            }
        });
    }

    @Override
    public void pause() {
        MainDispatcher.INSTANCE.runOnMainThread(() -> {
            if (mResumed.compareAndSet(true, false)) {
                LauncherLog.logInfo(TAG, "pause");
                super.pause();
            }
        });
    }

    @Override
    public void windowFocusChanged(boolean hasFocus) {
        MainDispatcher.INSTANCE.runOnMainThread(() -> {
            // For hasFocus true this succeeds only if the flag was false; a repeated true leaves
            // the flag unchanged and skips the superclass call.
            if (mFocused.compareAndSet(!hasFocus, hasFocus)) {
                LauncherLog.logInfo(TAG, "windowFocusChanged: " + hasFocus);
                super.windowFocusChanged(hasFocus);
            }
        });
    }

    @Override
    public void onUnityPlayerQuitted() {
        super.onUnityPlayerQuitted();
        LauncherLog.logWarn(TAG, "onUnityPlayerQuitted");
        for (IUnityPlayerLifecycleEvents lifecycleEvents : mPlayerLifecycleEvents) {
            lifecycleEvents.onUnityPlayerQuitted();
        }
    }

    @Override
    public void onUnityPlayerUnloaded() {
        super.onUnityPlayerUnloaded();
        // Ignored unless unload on this class set the flag first.
        if (mUnloaded) {
            LauncherLog.logWarn(TAG, "onUnityPlayerUnloaded");
            for (IUnityPlayerLifecycleEvents lifecycleEvents : mPlayerLifecycleEvents) {
                lifecycleEvents.onUnityPlayerUnloaded();
            }
        }
    }

    public void addPhoneCallListener() {

    }

    public void reportError(String tag, String error) {
        LauncherLog.logError(tag, error);
    }

    /**
     * A reflective call into the display update method declared on UnityPlayer.
     */
    public void displayChange(int displayId, Surface surface) {
        try {
            if (mSourceUnityPlayerClz == null) {
                // Named explicitly because getDeclaredMethod does not search superclasses, so a
                // lookup on getClass() would not find the method.
                mSourceUnityPlayerClz = Class.forName("com.unity3d.player.UnityPlayer");
            }
            if (mInternalDisplayMethod == null) {
                mInternalDisplayMethod = mSourceUnityPlayerClz.getDeclaredMethod("updateDisplayInternal", int.class, Surface.class);
            }
            // Lets invoke reach the method even if it is not public.
            mInternalDisplayMethod.setAccessible(true);
            mInternalDisplayMethod.invoke(this, displayId, surface);
        } catch (Exception e) {
            LauncherLog.logErrorWithCause(TAG, "displayChange error", e);
        }
    }
}
