/*
 * Adapts a SurfaceUnityPlayer to SurfaceEventCallback: input methods pass straight through to the
 * player's own view handlers, while surface events decide when the player is rebound, updated or
 * disabled. surfaceCreated acts only when the player's surface is attached, it has at least one
 * child and playerEnabled flips from false to true, so a repeated creation does not rebind twice.
 * surfaceChanged needs the same first two conditions and an already enabled player.
 */
package app.surface;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import app.unity.launcher.LauncherLog;

import org.jetbrains.annotations.Nullable;

public final class UnityPlayerEventForwarder implements SurfaceEventCallback {
    public final SurfaceUnityPlayer target;
    public UnityPlayerEventForwarder(SurfaceUnityPlayer target) {
        this.target = target;
    }

    @Override
    public boolean onKeyDown(int keyCode, @Nullable KeyEvent event) {
        return target.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @Nullable KeyEvent event) {
        return target.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouch(@Nullable MotionEvent event) {
        return target.onTouchEvent(event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, @Nullable KeyEvent event) {
        return target.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, @Nullable KeyEvent event) {
        return target.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onGenericMotion(@Nullable MotionEvent ev) {
        return target.onGenericMotionEvent(ev);
    }

    @Override
    public void surfaceCreated(@Nullable Surface surface) {
        LauncherLog.logInfo(target.tag,"surfaceCreated: " + target.getChildCount() + ", init: " + target.surfaceAttached.get());
        // compareAndSet is checked last, so the flag is claimed only when the other checks pass;
        // if attachment or children are missing, playerEnabled stays false and a later
        // surfaceCreated can still enable the player.
        if (target.surfaceAttached.get()
                && target.getChildCount() > 0
                && target.playerEnabled.compareAndSet(false,true)) {
            // 重新绑定UnityView
            LauncherLog.logInfo(target.tag,"ablePlayer");
            target.displayChange(0, surface);
            target.resume();
            target.windowFocusChanged(true);
        }
    }

    @Override
    public void surfaceChanged(@Nullable Surface surface, int format, int width, int height) {
        LauncherLog.logInfo(target.tag,"surfaceChanged: " + target.getChildCount() + ", init: " + target.surfaceAttached.get());
        // Uses get, not compareAndSet: a size change only updates a player already enabled through
        // surfaceCreated.
        if (target.surfaceAttached.get()
                && target.getChildCount() > 0
                && target.playerEnabled.get()) {
            LauncherLog.logInfo(target.tag,"changePlayer");
            target.displayChange(0, surface);
        }
    }

    @Override
    public void surfaceDestroyed(@Nullable Surface surface) {
        // Unlike the other two events this runs with no conditions and leaves the attached state
        // for disablePlayer to handle.
        LauncherLog.logInfo(target.tag,"surfaceDestroyed: " + target.getChildCount() + ", init: " + target.surfaceAttached.get());
        // 禁用游戏画面
        target.disablePlayer(target.surfaceAttached.get());
    }
}
