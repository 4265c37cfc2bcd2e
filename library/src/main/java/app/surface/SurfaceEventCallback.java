/*
 * Contract through which the game views hand their input events and surface lifecycle to one
 * listener; the boolean input methods return whether the event was consumed.
 */
package app.surface;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

public interface SurfaceEventCallback {

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean onTouch(MotionEvent event);

    boolean onKeyMultiple (int keyCode, int repeatCount, KeyEvent event);

    boolean onKeyLongPress (int keyCode, KeyEvent event);

    boolean onGenericMotion(MotionEvent ev);

    void surfaceCreated(Surface surface);

    void surfaceChanged(Surface surface, int format, int width, int height);

    void surfaceDestroyed(Surface surface);
}
