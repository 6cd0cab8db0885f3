/*
 * Holds the bounds of one sampling window together with the cluster metadata to sample. The three
 * values are set once in the constructor and only read back through plain getters.
 */
package com.linkedin.kafka.cruisecontrol.monitor.sampling;

import org.apache.kafka.common.Cluster;

/**
 * What one metric sampling covers: the window from startTimeMs to endTimeMs (inclusive) and the cluster.
 */
public class SamplingOptions {
    private final long startTimeMs;
    private final long endTimeMs;
    /**
     * Kept as passed in and never replaced, so every reader gets the same cluster object the
     * caller gave.
     */
    private final Cluster cluster;

    public SamplingOptions(long startTimeMs, long endTimeMs, Cluster cluster) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.cluster = cluster;
    }

    public long startTimeMs() {
        return startTimeMs;
    }

    public long endTimeMs() {
        return endTimeMs;
    }

    public Cluster cluster() {
        return cluster;
    }
}
