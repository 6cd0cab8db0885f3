/*
 * Times named operations. beginOperation stores a start time per operation, and completeOperation
 * removes it and records the elapsed milliseconds in that operation's histogram. Both methods are
 * synchronized on the tracker.
 */
package com.linkedin.kafka.cruisecontrol;

import com.yammer.metrics.core.Histogram;

import io.confluent.databalancer.metrics.GeneralSBCMetricsRegistry;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.apache.kafka.common.utils.Time;

/**
 * Records how long each long-running operation takes, in milliseconds, in a histogram of that operation.
 */
public class KafkaCruiseControlOperationMetricsTracker {
  private final Time time;
  private final Map<Operation, Histogram> durationHistograms = new EnumMap<>(Operation.class);
  /**
   * Holds an entry only while an operation is in progress. An absent key means the operation is
   * not running.
   */
  private final Map<Operation, Long> startTimesMs = new EnumMap<>(Operation.class);

  public KafkaCruiseControlOperationMetricsTracker(GeneralSBCMetricsRegistry metricsRegistry, Time time) {
    this.time = time;
    for (Operation operation : Operation.values()) {
      // Builds the histogram name from the enum constant, so BROKER_ADDITION becomes
      // broker-addition-operation-duration-ms.
      durationHistograms.put(operation, metricsRegistry.newHistogram(KafkaCruiseControlOperationMetricsTracker.class,
          operation.name().toLowerCase(Locale.ROOT).replace('_', '-') + "-operation-duration-ms"));
    }
  }

  /**
   * Notes the start of the operation; a repeat while it is in progress keeps the first start.
   */
  public synchronized void beginOperation(Operation operation) {
    // putIfAbsent keeps the earliest start, so the recorded duration covers the whole operation.
    startTimesMs.putIfAbsent(operation, time.milliseconds());
  }

  /**
   * Records the duration of the operation in progress and ends it; does nothing when none is in progress.
   */
  public synchronized void completeOperation(Operation operation) {
    // The entry is removed before recording, so a second complete call for the same run records
    // nothing.
    Long startTimeMs = startTimesMs.remove(operation);
    if (startTimeMs != null) {
      durationHistograms.get(operation).update(time.milliseconds() - startTimeMs);
    }
  }

  public enum Operation {
    BROKER_ADDITION
  }
}
