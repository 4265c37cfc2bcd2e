package app.metrics;

/**
 * Frame rate statistics.
 */
public final class FrameStats {
    public int frameIndex = 0;

    /**
     * Defaults to 60; unlike the other fields, it does not start at zero.
     */
    public int targetFrameRate = 60;

    public int lastFrameRate = 0;

    public long lastFrameTimeNanos = 0;

    public int jankCount = 0;

    public int slowFrameCount = 0;

    public long totalFrameTimeNanos = 0;

    public long minFrameTimeNanos = 0;

    public long maxFrameTimeNanos = 0;

    public long startTimeNanos = 0;
}
