/*
 * Tracks broker additions by broker id in two maps, one for additions still pending and one for
 * how each ended addition ended. Completing or cancelling moves an entry from the first map to the
 * second. A later cancel reads the second map to explain why nothing was cancelled. Every method
 * locks the instance, so the maps change together.
 */
package io.confluent.databalancer.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the additions of new brokers: pending until they are completed or cancelled. Thread-safe,
 * since the detector's gauges read it from another thread.
 */
public class BrokerAdditionV2StateManager {
  /**
   * Insertion order gives pendingBrokerAdditions its registration order. Registering a broker
   * again replaces its created time but keeps its first position.
   */
  private final Map<Integer, PendingAddition> pendingAdditions = new LinkedHashMap<>();
  /**
   * How each ended addition ended, by broker id.
   */
  private final Map<Integer, String> endedAdditions = new HashMap<>();

  /**
   * Registers the pending addition of a new broker, created at the given time.
   */
  public synchronized void addPendingAddition(int brokerId, long createdTimeMs) {
    pendingAdditions.put(brokerId, new PendingAddition(brokerId, createdTimeMs));
  }

  /**
   * The pending additions, in the order they were registered.
   */
  public synchronized List<PendingAddition> pendingBrokerAdditions() {
    // Returns a copy, so a caller can iterate it after the lock is released while additions keep
    // changing.
    return new ArrayList<>(pendingAdditions.values());
  }

  /**
   * Ends the pending addition of the broker as completed.
   */
  public synchronized void completeAddition(int brokerId) {
    // Only a pending addition is recorded as completed. Completing an unknown or already ended
    // broker changes nothing.
    if (pendingAdditions.remove(brokerId) != null) {
      endedAdditions.put(brokerId, "completed");
    }
  }

  /**
   * Ends the pending addition of the broker as cancelled for the reason given. An addition that has
   * already ended, or was never registered, is not cancelled, and the result says why.
   */
  public synchronized CancellationResult maybeCancelAddition(int brokerId, String reason) {
    if (pendingAdditions.remove(brokerId) != null) {
      endedAdditions.put(brokerId, "cancelled (" + reason + ")");
      // On success failureReason is null. It is set only when nothing was cancelled.
      return new CancellationResult(true, null);
    }
    // Not pending: the ended map tells "never registered" apart from "already ended". For example,
    // after completeAddition(2), cancelling broker 2 reports "has already ended: completed".
    String ended = endedAdditions.get(brokerId);
    return new CancellationResult(false, ended == null
        ? "no addition of broker " + brokerId + " is registered"
        : "the addition of broker " + brokerId + " has already ended: " + ended);
  }

  /**
   * A broker addition that has not ended yet.
   */
  public static class PendingAddition {
    public final int brokerId;
    public final long createdTimeMs;

    PendingAddition(int brokerId, long createdTimeMs) {
      this.brokerId = brokerId;
      this.createdTimeMs = createdTimeMs;
    }

    @Override
    public String toString() {
      return "PendingAddition{brokerId=" + brokerId + ", createdTimeMs=" + createdTimeMs + '}';
    }
  }

  /**
   * Whether a cancellation took place, and why not when it didn't.
   */
  public static class CancellationResult {
    public final boolean cancelled;
    public final String failureReason;

    CancellationResult(boolean cancelled, String failureReason) {
      this.cancelled = cancelled;
      this.failureReason = failureReason;
    }
  }
}
