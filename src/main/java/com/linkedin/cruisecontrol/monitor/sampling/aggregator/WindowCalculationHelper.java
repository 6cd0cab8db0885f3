/*
 * Maps a time to the window that holds it, with windows aligned on a base time.
 */
package com.linkedin.cruisecontrol.monitor.sampling.aggregator;

/**
 * Computes the metrics windows that times fall in.
 */
public final class WindowCalculationHelper {

    private WindowCalculationHelper() {
    }

    /**
     * The window of size windowMs, aligned on baseTimeMs, that holds timeMs; times before the base
     * fall in the windows before it.
     */
    public static MetricsWindow currentWindow(long timeMs, long windowMs, long baseTimeMs) {
        // floorDiv rounds toward negative infinity: time 2,500, size 1,000 and base 0 give start
        // 2,000, and time -1 gives start -1,000 rather than 0.
        return new MetricsWindow(baseTimeMs + Math.floorDiv(timeMs - baseTimeMs, windowMs) * windowMs, windowMs);
    }
}
