package app.metrics;

/**
 * Frame rate statistics.
 */
public final class FrameStats {
    public int frameIndex = 0;

    /**
     * Starts at Integer.MAX_VALUE, unlike the other fields, so the first sample always replaces it.
     */
    public int targetFrameRate = Integer.MAX_VALUE;

    public int lastFrameRate = 0;

    public long lastFrameTimeNanos = 0;

    public int jankCount = 0;

    public int slowFrameCount = 0;

    public long totalFrameTimeNanos = 0;

    public long minFrameTimeNanos = 0;

    public long maxFrameTimeNanos = 0;

    public long startTimeNanos = 0;
}
