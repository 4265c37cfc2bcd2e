/*
 * Plays the same role as the SurfaceView wrapper but over a TextureView, which has no holder, so
 * it builds its own Surface from the SurfaceTexture when one becomes available and keeps it in a
 * one-slot array. Input overrides defer to the SurfaceEventCallback when one is set and otherwise
 * to TextureView. The texture listener registered in initView turns texture availability, resizes
 * and destruction into surfaceCreated, surfaceChanged and surfaceDestroyed calls, and releases the
 * wrapper Surface on destruction. A callback set while a Surface is held gets surfaceCreated
 * replayed.
 */
package app.surface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.unity.launcher.LauncherLog;

public class GameTextureView extends TextureView {

    public SurfaceEventCallback eventCallback;
    /**
     * Slot 0 holds the Surface wrapping the current SurfaceTexture; it is null before the first
     * availability and after destruction, and only the texture listener writes it.
     */
    public final Surface[] surfaces = new Surface[1];

    public GameTextureView(Context context) {
        super(context);
        initView();
    }

    /**
     * No validity check is needed here: the slot is non-null only between availability and
     * destruction, and that Surface is replayed to the new listener.
     */
    public void setEventCallback(@Nullable SurfaceEventCallback eventCallback) {
        this.eventCallback = eventCallback;
        if (eventCallback != null) {
            Surface surface = surfaces[0];
            if (surface != null) {
                eventCallback.surfaceCreated(surface);
            }
        }
    }

    public @Nullable Surface getSurface() {
        // The array has one slot, so this check always passes and the result is whatever the slot
        // holds, null when no texture is live.
        if (surfaces.length > 0) {
            return surfaces[0];
        }
        return null;
    }

    @Nullable
    public SurfaceEventCallback getEventCallback() {
        return eventCallback;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (eventCallback != null) {
            return eventCallback.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (eventCallback != null) {
            return eventCallback.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (eventCallback != null) {
            return eventCallback.onKeyMultiple(keyCode, repeatCount, event);
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (eventCallback != null) {
            return eventCallback.onKeyLongPress(keyCode, event);
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (eventCallback != null) {
            return eventCallback.onTouch(ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if (eventCallback != null) {
            return eventCallback.onGenericMotion(ev);
        }
        return super.onGenericMotionEvent(ev);
    }

    public final void initView() {
        // Only a content description is set here; this view gets no resource id.
        setContentDescription(getResources().getString(
                getResources().getIdentifier("game_view_content_description", "string", getContext().getPackageName())));
        setFocusable(true);
        setFocusableInTouchMode(true);

        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                LauncherLog.logError("UnityTextureView","onSurfaceTextureAvailable");
                // A fresh wrapper is made on each availability; the previous one is released in
                // the destroyed handler.
                surfaces[0] = new Surface(surface);
                if (eventCallback != null) {
                    eventCallback.surfaceCreated(surfaces[0]);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
                LauncherLog.logError("UnityTextureView","onSurfaceTextureSizeChanged");
                if (eventCallback != null) {
                    // TextureView supplies no pixel format, so -1 is passed as format; width and
                    // height are the new texture size.
                    eventCallback.surfaceChanged(surfaces[0], -1, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                LauncherLog.logError("UnityTextureView","onSurfaceTextureDestroyed");
                // The slot is released and cleared before the callback runs, so a callback set
                // during or after destruction is never replayed a released Surface.
                if (surfaces[0] != null) {
                    surfaces[0].release();
                }
                surfaces[0] = null;
                if (eventCallback != null) {
                    // The callback gets null rather than the old Surface because that Surface has
                    // just been released.
                    eventCallback.surfaceDestroyed(null);
                }
                // Returning true lets TextureView release the SurfaceTexture; the Surface wrapper is
                // released here.
                return true;
            }

            // Per-frame updates are not relayed.
            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

            }
        });
    }
}
