package app.metrics;

/**
 * Frame rate statistics.
 */
public final class FrameStats {
    public int lastFps = 0;

    /**
     * Starts at Integer.MAX_VALUE, unlike the other fields, so the first sample always replaces it.
     */
    public int minFps = Integer.MAX_VALUE;

    public int lowFpsCount = 0;

    public long lowFpsDurationMillis = 0;

    public int frameCount = 0;

    public int firstFrameCount = 0;

    public long pausedMillis = 0;

    public long firstSampleMillis = 0;

    public long lowFpsSinceMillis = 0;

    public long pauseStartMillis = 0;
}
