// Stand-in for the game engine's player (the engine itself is not part of this project).
// It plays no game: it only keeps what it was told, for a test or the example to read.
package com.unity3d.player;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout implements IUnityPlayerLifecycleEvents {
    /** Each UnitySendMessage call as {object, method, message}. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();
    /** The path given to loadNative, or null. */
    public static volatile String loadedPath;

    private final IUnityPlayerLifecycleEvents events;
    /** The surface of the last updateDisplayInternal call: null once hidden. */
    public volatile Surface shownSurface;
    public volatile boolean resumed;
    public volatile boolean focused;
    public volatile boolean lowMemory;
    public volatile boolean unloaded;
    public volatile boolean destroyed;
    /** Key and motion events injected into the player, in order. */
    public final List<Object> inputEvents = new CopyOnWriteArrayList<>();

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents events) {
        super(context);
        this.events = events;
    }

    /**
     * This stub only records the call. In Unity, UnitySendMessage calls the named method on the
     * named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }

    public static void loadNative(String path) {
        loadedPath = path;
    }

    private void updateDisplayInternal(int displayIndex, Surface surface) {
        shownSurface = surface;
    }

    /**
     * Here resume and pause only flip the resumed flag, whereas Unity's resume and pause run or
     * halt the engine's player.
     */
    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void windowFocusChanged(boolean hasFocus) {
        focused = hasFocus;
    }

    public void lowMemory() {
        lowMemory = true;
    }

    public void unload() {
        unloaded = true;
        onUnityPlayerUnloaded();
    }

    public void destroy() {
        destroyed = true;
        onUnityPlayerQuitted();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return inputEvents.add(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return inputEvents.add(event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return inputEvents.add(event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return inputEvents.add(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return inputEvents.add(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return inputEvents.add(event);
    }

    @Override
    public void onUnityPlayerUnloaded() {
        if (events != null) {
            events.onUnityPlayerUnloaded();
        }
    }

    @Override
    public void onUnityPlayerQuitted() {
        if (events != null) {
            events.onUnityPlayerQuitted();
        }
    }
}
