/*
 * Hands out this process's Unity player and tears the process down. init creates the player
 * through UnityPlayBridge, then sets a shared flag and wakes any threads that getUnityPlayer has
 * parked on a shared lock, so getUnityPlayer blocks until init has run. killProcess destroys the
 * player if one exists and otherwise kills the current process, re-invoking itself a bounded
 * number of times when that throws. A launcher reference sits in a static field for other code to
 * read and write.
 */
package app.gameprocess.pool;

import android.app.Activity;
import android.os.Process;

import app.unity.launcher.LauncherLog;

import com.garvitor.unity3d.IGameLauncher;
import com.garvitor.unity3d.UnityPlayBridge;
import com.unity3d.player.AbsUnityPlayer;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * En: Used to get UnityPlayer.
 * Cn: 用于获取UnityPlayer.
 */
public final class UnityMultipleProcessHelper {
    /**
     * Shared singleton; killProcess retries through it rather than through this.
     */
    public static final @NotNull UnityMultipleProcessHelper instance = new UnityMultipleProcessHelper();
    public static final @NotNull AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Monitor that getUnityPlayer waits on and init notifies; the flag above carries the actual
     * state.
     */
    public static final @NotNull Object lock = new Object();

    public static @Nullable IGameLauncher launcher;

    /**
     * Static counter bumped on every failed kill and never reset, so the retry budget is shared
     * across all calls.
     */
    public static int killRetries = 2;

    /**
     * Makes this process's player and releases the callers waiting in getUnityPlayer.
     */
    public final void init(@NotNull Activity activity) {
        UnityPlayBridge.init(activity, false);
        // The flag is set before notifyAll, so a woken waiter rechecks it and finds it true.
        initialized.set(true);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final @Nullable IGameLauncher getLauncher() {
        return launcher;
    }

    public final void setLauncher(@Nullable IGameLauncher launcher) {
        UnityMultipleProcessHelper.launcher = launcher;
    }

    /**
     * Get Unity Player
     */
    public final @Nullable AbsUnityPlayer getUnityPlayer() {
        try {
            // Each wait is capped at one second and the flag is rechecked, so a notify that lands
            // between the check and the wait delays a caller by at most that second.
            while (!initialized.get()) {
                synchronized (lock) {
                    lock.wait(1000);
                }
            }
        } catch (Exception e) {
            // An interrupt or other exception ends the wait early, and the player is still
            // returned, possibly null.
            LauncherLog.logErrorWithCause("UnityMultipleProcessHelper", "getUnityPlayer fail", e);
        }
        return UnityPlayBridge.INSTANCE.getUnityPlayer$unity_release();
    }

    public final void killProcess() {
        Throwable err = null;
        try {
            UnityPlayer player = UnityPlayBridge.INSTANCE.getUnityPlayer$unity_release();
            // With no player the whole process is killed at once.
            if (player != null) {
                player.destroy();
            } else {
                Process.killProcess(Process.myPid());
            }
        } catch (Throwable e) {
            err = e;
        }
        if (err != null) {
            LauncherLog.logError("UnityMultipleProcessHelper", "kill process exception ");
            // Example: with killRetries at 2 the increment gives 3, the test 3 < 3 fails, and no
            // retry runs.
            if (++killRetries < 3) {
                instance.killProcess();
            }
        }
    }
}
