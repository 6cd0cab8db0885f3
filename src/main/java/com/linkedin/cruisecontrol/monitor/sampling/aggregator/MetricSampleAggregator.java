/*
 * Collects samples per window start and per entity. Every access is synchronized on the
 * aggregator, and reads return deep copies, so a reader can iterate while another thread keeps
 * adding samples.
 */
package com.linkedin.cruisecontrol.monitor.sampling.aggregator;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Keeps the metric samples it receives by the start of their window, thread-safe.
 *
 * @param <E> the entity that a sample is taken of.
 */
public class MetricSampleAggregator<E> {
    /**
     * A TreeMap keeps the windows ordered by start time, oldest first.
     */
    private final SortedMap<Long, Map<E, Double>> samplesByWindowStartMs = new TreeMap<>();

    public synchronized void addSample(long windowStartMs, E entity, double value) {
        // A second sample for the same window and entity replaces the first one.
        samplesByWindowStartMs.computeIfAbsent(windowStartMs, w -> new HashMap<>()).put(entity, value);
    }

    /**
     * A copy of the samples received, by window start time, oldest first.
     */
    public synchronized SortedMap<Long, Map<E, Double>> samplesByWindowStartMs() {
        SortedMap<Long, Map<E, Double>> copy = new TreeMap<>();
        // The inner maps are copied as well, so later samples never show up in a copy the caller
        // holds.
        samplesByWindowStartMs.forEach((windowStartMs, samples) -> copy.put(windowStartMs, new HashMap<>(samples)));
        return copy;
    }
}
