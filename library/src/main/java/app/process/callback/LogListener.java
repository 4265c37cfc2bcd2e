package app.process.callback;

import org.jetbrains.annotations.NotNull;

/**
 * Receives log lines. traceLog and message must not be null.
 */
public interface LogListener {
    /**
     * @param isNativeCrash whether the crash is a native crash
     * @param traceLog crash stack trace
     * @param message crash message
     */
    void log(boolean isNativeCrash,@NotNull String traceLog,@NotNull String message);
}
