package app.process.bridge;

import android.content.ServiceConnection;

import app.unity.launcher.StageChangeListener;

import com.garvitor.unity3d.pref.SubprocessStat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both getGameId and getSubProcessStat may return null, so callers must check them before use.
 */
public interface GameProcessBridge {
    /**
     * @return the real service connection
     */
    @NotNull
    ServiceConnection getRealConnection();

    /**
     * Game id
     */
    @Nullable
    String getGameId();

    /**
     * Add game stage observer
     */
    void addGameStageObserver(@NotNull StageChangeListener callback);

    /**
     * Subprocess state
     */
    @Nullable
    SubprocessStat getSubProcessStat();
}
