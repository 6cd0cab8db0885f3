/*
 * A value type for a fixed-size time window. It derives the window's inclusive end and its
 * neighbours from the start and size.
 */
package com.linkedin.cruisecontrol.monitor.sampling.aggregator;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUtils;

import javax.annotation.concurrent.Immutable;

/**
 * A metrics window of a fixed size, from {@link #startMs()} to {@link #endMsInclusive()}.
 */
@Immutable
public final class MetricsWindow {
    private final long startMs;
    private final long sizeMs;

    public MetricsWindow(long startMs, long sizeMs) {
        this.startMs = startMs;
        this.sizeMs = sizeMs;
    }

    /**
     * The window before any real one, so the first real window is always newer.
     */
    public static MetricsWindow empty(long sizeMs) {
        // A start of Long.MIN_VALUE makes any real window's start compare greater.
        return new MetricsWindow(Long.MIN_VALUE, sizeMs);
    }

    public long startMs() {
        return startMs;
    }

    public long endMsInclusive() {
        // Window ends are inclusive, so start 1,000 and size 1,000 give an end of 1,999, and the
        // next window starts at 2,000 without overlap.
        return startMs + sizeMs - 1;
    }

    public long sizeMs() {
        return sizeMs;
    }

    public MetricsWindow nextWindow() {
        return new MetricsWindow(startMs + sizeMs, sizeMs);
    }

    public MetricsWindow previousWindow() {
        return new MetricsWindow(startMs - sizeMs, sizeMs);
    }

    public String toConciseString() {
        return "[" + startMs + ", " + endMsInclusive() + "]";
    }

    @Override
    public String toString() {
        return "MetricsWindow{start=" + KafkaCruiseControlUtils.toTimeString(startMs) + ", end="
            + KafkaCruiseControlUtils.toTimeString(endMsInclusive()) + ", sizeMs=" + sizeMs + '}';
    }
}
