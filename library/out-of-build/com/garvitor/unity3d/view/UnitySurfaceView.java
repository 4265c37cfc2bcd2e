/*
 * A SurfaceView that hands its input and surface lifecycle to one replaceable EventCallback. When
 * a callback is set, key, touch and generic-motion events go only to it, and its return value is
 * the view's answer. With no callback, the standard view handling runs. A SurfaceHolder.Callback
 * registered once at construction reports surface creation, changes and destruction. Setting a
 * callback after the surface already exists reports that surface to it at once, so a late callback
 * still receives the current surface.
 */
package com.garvitor.unity3d.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.garvitor.gamebase.log.Log;
import com.garvitor.unity3d.callback.EventCallback;

public class UnitySurfaceView extends SurfaceView {

    /**
     * Null means nothing is forwarded. The holder callback reads this field at event time, so a
     * callback swapped in later takes effect for the next event.
     */
    public EventCallback eventCallback;

    public UnitySurfaceView(Context context) {
        super(context);
        initView();
    }

    public UnitySurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public UnitySurfaceView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initView();
    }

    /**
     * Passing null only stops forwarding. The previous callback is not told it was replaced.
     */
    public void setEventCallback(@Nullable EventCallback eventCallback) {
        this.eventCallback = eventCallback;
        if (eventCallback != null) {
            Surface surface = getHolder().getSurface();
            // The holder hands out its Surface object even before the surface is created. The
            // isValid check keeps an uncreated or destroyed surface from being reported here.
            if (surface != null && surface.isValid()) {
                eventCallback.onSurfaceAvailable(surface);
            }
        }
    }

    @Nullable
    public EventCallback getEventCallback() {
        return eventCallback;
    }

    @Nullable
    public Surface getSurface() {
        return getHolder().getSurface();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Once a callback is set, super is never called, even when the callback returns false. The
        // same holds for each input override below.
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
        // The id and the content description are looked up by name at runtime. If the string
        // resource is absent from the app package, getString throws and construction fails.
        this.setId(getContext().getResources().getIdentifier("unitySurfaceView", "id", getContext().getPackageName()));
        setContentDescription(getResources().getString(getResources().getIdentifier("game_view_content_description", "string", getContext().getPackageName())));
        // Focus is needed for key events to reach onKeyDown and the other key overrides.
        setFocusable(true);
        setFocusableInTouchMode(true);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i("UnitySurfaceView", "surfaceCreated");
                if (eventCallback != null) {
                    eventCallback.onSurfaceAvailable(surfaceHolder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                Log.i("UnitySurfaceView", "surfaceChanged");
                if (eventCallback != null) {
                    // In SurfaceHolder.Callback order, i, i1 and i2 are the format, width and
                    // height.
                    eventCallback.onSurfaceChanged(surfaceHolder.getSurface(), i, i1, i2);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.i("UnitySurfaceView", "surfaceDestroyed");
                if (eventCallback != null) {
                    eventCallback.onSurfaceDestroyed(surfaceHolder.getSurface());
                }
            }
        });
    }
}
