package com.garvitor.unity3d.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvitor.gamebase.log.Log;
import com.garvitor.unity3d.callback.EventCallback;

/**
 * A TextureView version of the same forwarding view, with the same input routing to an
 * EventCallback. Because TextureView supplies a SurfaceTexture rather than a Surface, the listener
 * wraps it in a Surface kept in a one-element array, and setEventCallback and getSurface read that
 * slot. The wrapper is built and reported when the texture becomes available. Size changes are
 * reported with -1 as the format. On destruction, the wrapper is released, the slot is cleared,
 * and the callback is told with a null surface.
 */
public class UnityTextureView extends TextureView {

    /**
     * The slot holds the current wrapper Surface. It is null before the texture is available and
     * after it is destroyed.
     */
    public final Surface[] surfaces = new Surface[1];
    public EventCallback eventCallback;

    public UnityTextureView(Context context) {
        super(context);
        initView();
    }

    public UnityTextureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public UnityTextureView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initView();
    }

    public void setEventCallback(@Nullable EventCallback callback) {
        this.eventCallback = callback;
        // No validity check is done here. A callback set while no texture is live gets nothing,
        // because the slot is cleared on destruction.
        if (callback != null && surfaces[0] != null) {
            callback.onSurfaceAvailable(surfaces[0]);
        }
    }

    /**
     * The array always has length 1, so this returns the slot itself, which may be null.
     */
    public Surface getSurface() {
        // TextureView 没有getSurface ，所以像这样公开
        return surfaces.length > 0 ? surfaces[0] : null;
    }

    @Nullable
    public EventCallback getEventCallback() {
        return eventCallback;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Once a callback is set, its result replaces the default handling entirely, here and in
        // each input override below.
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
    public boolean onTouchEvent(MotionEvent event) {
        if (eventCallback != null) {
            return eventCallback.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (eventCallback != null) {
            return eventCallback.onGenericMotion(event);
        }
        return super.onGenericMotionEvent(event);
    }

    public final void initView() {
        // A missing content-description string makes getString throw, so construction fails.
        setContentDescription(getResources().getString(getResources().getIdentifier("game_view_content_description", "string", getContext().getPackageName())));
        setFocusable(true);
        setFocusableInTouchMode(true);
        // A TextureView holds a single SurfaceTextureListener. Setting another one elsewhere would
        // replace this one and stop all surface reporting.
        setSurfaceTextureListener(new SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                Log.e("UnityTextureView", "onSurfaceTextureAvailable");
                // A new wrapper is made on every availability. The one from the previous cycle was
                // released and cleared in onSurfaceTextureDestroyed.
                surfaces[0] = new Surface(surface);
                if (eventCallback != null) {
                    eventCallback.onSurfaceAvailable(surfaces[0]);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
                Log.e("UnityTextureView", "onSurfaceTextureSizeChanged");
                if (eventCallback != null) {
                    // The format is passed as -1 because TextureView gives none. Width and height
                    // come straight from the listener.
                    eventCallback.onSurfaceChanged(surfaces[0], -1, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                Log.e("UnityTextureView", "onSurfaceTextureDestroyed");
                if (surfaces[0] != null) {
                    // The wrapper is released before the slot is cleared. The callback then
                    // receives null rather than a released surface.
                    surfaces[0].release();
                }
                surfaces[0] = null;
                if (eventCallback != null) {
                    eventCallback.onSurfaceDestroyed(null);
                }
                // TextureView releases the SurfaceTexture.
                return true;
            }

            // Per-frame updates are ignored; nothing is forwarded for them.
            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
    }
}
