/*
 * A Unity player with no surface of its own that renders into whichever Surface the host passes.
 * show attaches the surface and resumes, hide detaches it and pauses, and change swaps it while
 * running.
 */
package app.surface;

import android.content.Context;
import android.view.Surface;

import app.unity.launcher.MainDispatcher;

import com.unity3d.player.AbsUnityPlayer;
import com.unity3d.player.IUnityPlayerLifecycleEvents;

public class SecondaryUnityPlayer extends AbsUnityPlayer {
    public SecondaryUnityPlayer(Context context, IUnityPlayerLifecycleEvents events) {
        super(context, events);
    }

    @Override
    public boolean hasSurface() {
        // Always false, since the surface only ever comes from show or change.
        return false;
    }

    @Override
    public void show(Surface surface) {
        // The surface switch runs on the calling thread. Resume and focus are posted to the main
        // thread, so they may run after show returns.
        displayChange(0, surface);
        // 主线程执行
        MainDispatcher.INSTANCE.runOnMainThread(() -> {
            resume();
            windowFocusChanged(true);
        });
    }

    @Override
    public void hide() {
        // Detaching passes a null surface. Focus is dropped before pausing, the reverse of show.
        displayChange(0, null);
        // 主线程执行
        MainDispatcher.INSTANCE.runOnMainThread(() -> {
            windowFocusChanged(false);
            pause();
        });
    }

    @Override
    public void change(Surface surface) {
        // Only the surface switches; resume, pause and focus are left alone.
        displayChange(0, surface);
    }
}
