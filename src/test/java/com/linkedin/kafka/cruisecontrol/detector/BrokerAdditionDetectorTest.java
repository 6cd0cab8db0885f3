/*
 * Drives the broker addition detector directly with hand-built cluster models and checks the
 * outcome. It reads the state manager for pending additions and how they ended, and reads the
 * shared Yammer registry for the detector's and the operation tracker's metrics. It also reads the
 * balancing constraint for the CPU low-utilization ratio. The tests cover completion by CPU,
 * timeout cancellation, restoring the default threshold, cell-enabled and idle clusters, and
 * brokers missing from the model.
 */
package com.linkedin.kafka.cruisecontrol.detector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlOperationMetricsTracker;
import com.linkedin.kafka.cruisecontrol.analyzer.UpdatableBalancingConstraint;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import io.confluent.databalancer.metrics.GeneralSBCMetricsRegistry;
import io.confluent.databalancer.operation.BrokerAdditionV2StateManager;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.utils.MockTime;
import org.junit.jupiter.api.Test;

public class BrokerAdditionDetectorTest {
  private final MockTime time = new MockTime();
  private final MetricsRegistry registry = new MetricsRegistry();
  /**
   * Sets the completion threshold to 60 seconds. A pending addition created 120 seconds ago is
   * past it and gets cancelled if still below its CPU target.
   */
  private final KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(Map.of(
      "bootstrap.servers", "127.0.0.1:9092",
      "broker.addition.elapsed.time.ms.completion.threshold", "60000"));
  private final BrokerAdditionV2StateManager stateManager = new BrokerAdditionV2StateManager();
  private final UpdatableBalancingConstraint constraint = new UpdatableBalancingConstraint(config);
  /**
   * The detector and the tracker register in the same registry, so metric() finds either one's
   * metrics by class and name.
   */
  private final BrokerAdditionDetector detector = new BrokerAdditionDetector(config, time,
      new GeneralSBCMetricsRegistry(registry), stateManager,
      new KafkaCruiseControlOperationMetricsTracker(new GeneralSBCMetricsRegistry(registry), time), constraint);

  /**
   * Brokers 0 and 1 are old; the rest are new and must reach 0.8 of the cluster's mean CPU.
   */
  private ClusterModel model(double... cpuPercentByBroker) {
    ClusterModel model = new ClusterModel();
    for (int id = 0; id < cpuPercentByBroker.length; id++) {
      // Every broker has a CPU capacity of 100, so the number given is its utilization out of 100.
      // The mean ratio is the sum divided by 100 times the broker count.
      model.createBroker(id, Map.of(Resource.CPU, 100.0)).load().setExpectedUtilization(Resource.CPU, cpuPercentByBroker[id]);
    }
    return model;
  }

  private Object metric(Class<?> klass, String name) {
    return registry.allMetrics().get(new MetricName(klass, name));
  }

  private long operationCount() {
    // The histogram count is the number of broker-addition operations that have finished.
    return ((Histogram) metric(KafkaCruiseControlOperationMetricsTracker.class, "broker-addition-operation-duration-ms")).count();
  }

  private List<Integer> pendingIds() {
    return stateManager.pendingBrokerAdditions().stream().map(addition -> addition.brokerId).toList();
  }

  @Test
  public void completesCancelsAndKeepsAdditionsByCpu() {
    long now = time.milliseconds();
    // Broker 2 is at 0.5, above 0.304, so it completes. Broker 3 is at 0.1 and is 120 seconds old,
    // so it is cancelled for timeout. Broker 4 is at 0.1 but only 1 second old, so it stays
    // pending.
    stateManager.addPendingAddition(2, now - 1_000);
    stateManager.addPendingAddition(3, now - 120_000);
    stateManager.addPendingAddition(4, now - 1_000);

    // Mean CPU (60 + 60 + 50 + 10 + 10) / 500 = 0.38, so a new broker must reach 0.304.
    detector.detectResourceUtilization(model(60, 60, 50, 10, 10));

    assertEquals(List.of(4), pendingIds());
    assertEquals("the addition of broker 2 has already ended: completed", stateManager.maybeCancelAddition(2, "test").failureReason);
    BrokerAdditionV2StateManager.CancellationResult cancelOfCancelled = stateManager.maybeCancelAddition(3, "test");
    assertFalse(cancelOfCancelled.cancelled);
    assertEquals("the addition of broker 3 has already ended: cancelled (Broker Addition Timeout Occurred (60 seconds))",
        cancelOfCancelled.failureReason);
    Histogram completionTimer = (Histogram) metric(BrokerAdditionDetector.class, BrokerAdditionDetector.BROKER_ADDITION_COMPLETION_TIMER_METRIC_NAME);
    assertEquals(1, completionTimer.count());
    // MockTime has not moved, so broker 2's completion time is its age: 1000 ms. Cancelled broker
    // 3 adds no sample.
    assertEquals(1_000, completionTimer.max());
    assertEquals(0.38, (double) ((Gauge<?>) metric(BrokerAdditionDetector.class,
        BrokerAdditionDetector.BROKER_ADDITION_COMPUTED_MEAN_CPU_GAUGE_METRIC_NAME)).value(), 1e-9);
    assertEquals(0.304, (double) ((Gauge<?>) metric(BrokerAdditionDetector.class,
        BrokerAdditionDetector.BROKER_ADDITION_DESIRED_NEW_BROKER_CPU_GAUGE_METRIC_NAME)).value(), 1e-9);
    // Broker 4 is the one addition still in progress.
    assertEquals(1, ((Gauge<?>) metric(BrokerAdditionDetector.class, BrokerAdditionDetector.IN_PROGRESS_ADDITIONS_METRIC_NAME)).value());
    // While any addition is pending, the CPU low-utilization ratio is the 0.2 broker-addition
    // threshold.
    assertEquals(0.2, constraint.balancingConstraint().lowUtilizationRatio(Resource.CPU));
    // The operation stays open while an addition is pending, so no duration has been recorded yet.
    assertEquals(0, operationCount());
  }

  @Test
  public void nothingPendingRestoresDefaultThresholdAndCompletesOperation() {
    stateManager.addPendingAddition(2, time.milliseconds());
    detector.detectResourceUtilization(model(60, 60, 10));
    // The mean is 130 / 300 ≈ 0.433, so the target is ≈ 0.347. Broker 2 at 0.1 stays pending,
    // which keeps the broker-addition threshold on.
    assertTrue(constraint.useCpuLowUtilizationThresholdForBrokerAddition());

    stateManager.completeAddition(2);
    time.sleep(5_000);
    // Nothing is pending now. This run switches the threshold back to its default of 0.0 and
    // closes the operation 5000 ms after the first run opened it.
    detector.detectResourceUtilization(model(60, 60, 10));

    assertFalse(constraint.useCpuLowUtilizationThresholdForBrokerAddition());
    assertEquals(0.0, constraint.balancingConstraint().lowUtilizationRatio(Resource.CPU));
    Histogram operation = (Histogram) metric(KafkaCruiseControlOperationMetricsTracker.class, "broker-addition-operation-duration-ms");
    assertEquals(1, operation.count());
    assertEquals(5_000, operation.max());
  }

  @Test
  public void cellEnabledAndIdleClustersCompleteEveryAddition() {
    stateManager.addPendingAddition(2, time.milliseconds());
    ClusterModel cellEnabled = model(60, 60, 0);
    cellEnabled.setCellEnabled(true);
    // With cells enabled, the test expects the addition to complete even though broker 2 is at 0
    // CPU, and the threshold to stay off.
    detector.detectResourceUtilization(cellEnabled);
    assertEquals(List.of(), pendingIds());
    assertFalse(constraint.useCpuLowUtilizationThresholdForBrokerAddition());

    // Every broker is below the 0.2 broker-addition threshold.
    stateManager.addPendingAddition(3, time.milliseconds() - 120_000);
    // The mean is 30 / 400 = 0.075, and every broker sits below 0.2. Broker 3 completes here
    // instead of being cancelled, though it is past the 60-second threshold.
    detector.detectResourceUtilization(model(15, 15, 0, 0));
    assertEquals(List.of(), pendingIds());
    assertEquals("the addition of broker 3 has already ended: completed", stateManager.maybeCancelAddition(3, "test").failureReason);
    // Neither of these completions is recorded in the completion timer.
    assertEquals(0, ((Histogram) metric(BrokerAdditionDetector.class,
        BrokerAdditionDetector.BROKER_ADDITION_COMPLETION_TIMER_METRIC_NAME)).count());
  }

  @Test
  public void brokerMissingFromModelStaysPending() {
    stateManager.addPendingAddition(7, time.milliseconds() - 120_000);
    // The model holds only brokers 0 and 1. Broker 7 is neither completed nor cancelled, although
    // it is 120 seconds old.
    detector.detectResourceUtilization(model(60, 60));
    assertEquals(List.of(7), pendingIds());
    // A broker that was never registered is reported as such, not as ended.
    assertEquals("no addition of broker 8 is registered", stateManager.maybeCancelAddition(8, "test").failureReason);
  }
}
