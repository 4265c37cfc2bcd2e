/*
 * Wraps a SurfaceView so that one pluggable SurfaceEventCallback receives its key, touch and
 * generic motion input and its surface lifecycle. Each input override hands the event to the
 * callback and returns its answer, falling back to the SurfaceView handler only while no callback
 * is set. initView, run from the constructor, gives the view a resource id and content
 * description, makes it focusable and registers a holder callback that relays created, changed and
 * destroyed events. Setting a callback after the surface already exists replays surfaceCreated at
 * once, so a late listener still sees it.
 */
package app.surface;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import app.unity.launcher.LauncherLog;

public class GameSurfaceView extends SurfaceView {

    /**
     * Read on every input and lifecycle event; null means the superclass handles input and
     * lifecycle events are only logged.
     */
    public SurfaceEventCallback eventCallback;

    public GameSurfaceView(Context context) {
        super(context);
        initView();
    }

    /**
     * The holder callback fires surfaceCreated before a late listener exists, so a still-valid
     * surface is replayed here; passing null detaches the listener.
     */
    public void setEventCallback(@Nullable SurfaceEventCallback eventCallback) {
        this.eventCallback = eventCallback;
        if (eventCallback != null) {
            Surface surface = getHolder().getSurface();
            if (surface != null && surface.isValid()) {
                eventCallback.surfaceCreated(surface);
            }
        }
    }

    @Nullable
    public SurfaceEventCallback getEventCallback() {
        return eventCallback;
    }

    public @Nullable Surface getSurface() {
        return getHolder().getSurface();
    }

    /**
     * While a callback is set its return value alone decides whether the event is consumed and the
     * superclass handler is skipped; the other input overrides below follow the same rule.
     */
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
        // getIdentifier returns 0 when the app package has no id resource named unitySurfaceView.
        setId(getContext().getResources().getIdentifier("unitySurfaceView", "id", getContext().getPackageName()));
        // getString throws Resources.NotFoundException if the string resource is absent, because
        // getIdentifier then yields 0.
        setContentDescription(getResources().getString(
                getResources().getIdentifier("game_view_content_description", "string", getContext().getPackageName())));
        // The view must be focusable to be sent key events.
        setFocusable(true);
        setFocusableInTouchMode(true);

        // eventCallback is read when each event arrives, so swapping the callback applies to the
        // next lifecycle event without re-registering.
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                LauncherLog.logInfo("UnitySurfaceView", "surfaceCreated");
                if (eventCallback != null) {
                    eventCallback.surfaceCreated(surfaceHolder.getSurface());
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                LauncherLog.logInfo("UnitySurfaceView", "surfaceChanged");
                if (eventCallback != null) {
                    eventCallback.surfaceChanged(surfaceHolder.getSurface(), format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                LauncherLog.logInfo("UnitySurfaceView", "surfaceDestroyed");
                if (eventCallback != null) {
                    eventCallback.surfaceDestroyed(surfaceHolder.getSurface());
                }
            }
        });
    }
}
