package app.process.callback;

import org.jetbrains.annotations.NotNull;

/**
 * Receives log lines. Tag and msg must not be null.
 */
public interface LogListener {
    /**
     * @param tag log tag
     * @param msg log content
     */
    void log(boolean aiGame,@NotNull String tag,@NotNull String msg);
}
