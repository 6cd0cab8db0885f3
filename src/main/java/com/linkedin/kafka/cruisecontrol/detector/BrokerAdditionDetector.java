/*
 * Tracks pending broker additions and decides, on each pass over a cluster model, whether each one
 * is finished, should be cancelled for taking too long, or stays pending.
 * detectResourceUtilization reads the pending list from the state manager. It toggles the shared
 * CPU low-utilization threshold in the balancing constraint and begins or completes the
 * broker-addition operation metric. It then finishes additions through the state manager, either
 * all at once or broker by broker against a CPU target derived from the cluster mean. The last
 * computed mean and target are held in volatile fields so the registered gauges can report them
 * between passes.
 */
package com.linkedin.kafka.cruisecontrol.detector;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlOperationMetricsTracker;
import com.linkedin.kafka.cruisecontrol.analyzer.UpdatableBalancingConstraint;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds.DistributionThresholdUtils;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.yammer.metrics.core.Histogram;

import io.confluent.databalancer.metrics.GeneralSBCMetricsRegistry;
import io.confluent.databalancer.operation.BrokerAdditionV2StateManager;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.utils.Time;

/**
 * Detects when pending broker additions are complete, based on the CPU utilization of the added brokers,
 * and cancels additions that take longer than the configured threshold.
 */
public class BrokerAdditionDetector implements ResourceUtilizationDetector {
  private static final Logger LOG = LoggerFactory.getLogger(BrokerAdditionDetector.class);
  public static final String BROKER_ADDITION_COMPLETION_TIMER_METRIC_NAME = "broker-addition-completion-timer";

  public static final String BROKER_ADDITION_DESIRED_NEW_BROKER_CPU_GAUGE_METRIC_NAME = "broker-addition-desired-new-broker-cpu";
  public static final String BROKER_ADDITION_COMPUTED_MEAN_CPU_GAUGE_METRIC_NAME = "broker-addition-computed-mean-cluster-cpu";
  public static final String IN_PROGRESS_ADDITIONS_METRIC_NAME = "in-progress-additions";

  /**
   * Fraction of the cluster mean CPU a new broker must reach to count as complete; for example 0.8
   * with a mean of 0.40 gives a target of 0.32.
   */
  private final double cpuPercentCompletionThreshold;

  private final Time time;
  /**
   * Age limit after which a broker still below the CPU target has its addition cancelled instead
   * of left pending.
   */
  private final int brokerAdditionCompletionDurationThresholdMs;
  private final Histogram brokerAdditionCompletionTimer;

  private final BrokerAdditionV2StateManager brokerAdditionV2StateManager;
  private final KafkaCruiseControlOperationMetricsTracker operationMetricsTracker;
  private final UpdatableBalancingConstraint updatableBalancingConstraint;

  /**
   * Written only on passes that reach the per-broker check; early returns leave the previous
   * values in place, so the gauges can report figures from an earlier pass.
   */
  private volatile double clusterMeanCpuUsage;
  private volatile double desiredBrokerCpuUsage;

  public BrokerAdditionDetector(KafkaCruiseControlConfig kccConfig,
                                Time time,
                                GeneralSBCMetricsRegistry metricsRegistry,
                                BrokerAdditionV2StateManager brokerAdditionV2StateManager,
                                KafkaCruiseControlOperationMetricsTracker operationMetricsTracker,
                                UpdatableBalancingConstraint updatableBalancingConstraint) {
    // Records each completed addition's age in milliseconds when it reached the CPU target;
    // timed-out or bulk-completed additions are not recorded.
    this.brokerAdditionCompletionTimer = metricsRegistry
        .newHistogram(BrokerAdditionDetector.class, BROKER_ADDITION_COMPLETION_TIMER_METRIC_NAME);

    metricsRegistry
        .newGauge(BrokerAdditionDetector.class, BROKER_ADDITION_DESIRED_NEW_BROKER_CPU_GAUGE_METRIC_NAME, this::desiredBrokerCpuUsage);
    metricsRegistry
        .newGauge(BrokerAdditionDetector.class, BROKER_ADDITION_COMPUTED_MEAN_CPU_GAUGE_METRIC_NAME, this::clusterMeanCpuUsage);
    // Reads the state manager's pending list on every gauge read rather than caching a count.
    metricsRegistry
        .newGauge(BrokerAdditionDetector.class, IN_PROGRESS_ADDITIONS_METRIC_NAME, this::numInProgressAdditions);

    this.cpuPercentCompletionThreshold = kccConfig.getDouble("broker.addition.mean.cpu.percent.completion.threshold");
    this.brokerAdditionCompletionDurationThresholdMs =
        kccConfig.getInt("broker.addition.elapsed.time.ms.completion.threshold");

    this.brokerAdditionV2StateManager = brokerAdditionV2StateManager;
    this.operationMetricsTracker = operationMetricsTracker;
    this.updatableBalancingConstraint = updatableBalancingConstraint;

    this.time = time;
  }

  private double clusterMeanCpuUsage() {
    return this.clusterMeanCpuUsage;
  }

  private double desiredBrokerCpuUsage() {
    return this.desiredBrokerCpuUsage;
  }

  private int numInProgressAdditions() {
    return brokerAdditionV2StateManager.pendingBrokerAdditions().size();
  }

  @Override
  public void detectResourceUtilization(ClusterModel clusterModel) {
    try {
      // With nothing pending, the operation metric is completed and the default low-utilization
      // threshold is restored, ending any addition-specific tuning.
      if (numInProgressAdditions() == 0) {
        operationMetricsTracker.completeOperation(KafkaCruiseControlOperationMetricsTracker.Operation.BROKER_ADDITION);
        changeCpuLowUtilizationThreshold(false, "No broker additions in progress");
        return;
      } else {
        // We need to log broker additions, to help debugging and log analysis
        LOG.info("Broker addition detector detected broker additions in progress: {}",
            brokerAdditionV2StateManager.pendingBrokerAdditions());
      }

      // Cell-enabled clusters skip the threshold switch and the operation start entirely; every
      // pending addition is completed at once.
      if (clusterModel.isCellEnabled()) {
        handleCellEnabledClusters();
        return;
      }

      // The threshold is switched before it is read below, so the low-utilization check uses
      // whatever ratio the constraint reports once the broker-addition setting is applied.
      changeCpuLowUtilizationThreshold(true, "Broker additions in progress");
      operationMetricsTracker.beginOperation(KafkaCruiseControlOperationMetricsTracker.Operation.BROKER_ADDITION);

      final Set<Broker> brokerSet = clusterModel.allBrokers();
      // checking that at least one broker in the cluster is above the Low utilization of CPU goal
      final double lowCpuUtilizationThreshold = cpuLowUtilizationThreshold();
      // Expected utilization is divided by 100 before comparison with the ratio. For example, a
      // broker at 35 gives 0.35, which passes a ratio of 0.3.
      final boolean brokerExistsAboveLowUtil = brokerSet.stream().anyMatch(broker -> {
        final double cpuUtil = broker.load().expectedUtilizationFor(Resource.CPU);
        return cpuUtil / 100 >= lowCpuUtilizationThreshold;
      });
      // If Utilization of all the new and old brokers is low, then we should not wait for new brokers to meet the
      // CPU expectations. Marking all the brokers as completed.
      final List<BrokerAdditionV2StateManager.PendingAddition> pendingBrokers = brokerAdditionV2StateManager.pendingBrokerAdditions();
      // When no broker reaches the low-utilization ratio, waiting for new brokers to catch up to
      // the mean would not be meaningful, so every pending addition is completed without a timer
      // update.
      if (!brokerExistsAboveLowUtil) {
        LOG.info("Marking all pending broker additions as complete, as all brokers have CPU Utilization less than minimum "
                + "CPU Utilization threshold: {}. Broker Ids are: {}.",
            lowCpuUtilizationThreshold, Arrays.toString(pendingBrokers.stream().map(pendingAddition -> pendingAddition.brokerId).toArray()));
        for (BrokerAdditionV2StateManager.PendingAddition brokerToAdd : pendingBrokers) {
          brokerAdditionV2StateManager.completeAddition(brokerToAdd.brokerId);
        }
        // These brokers have completed the additions process. so we can just return back.
        return;
      }

      this.clusterMeanCpuUsage = DistributionThresholdUtils.clusterUtilizationAverage(clusterModel, Resource.CPU);
      // Example: mean 0.40 times threshold 0.8 gives a desired 0.32 that each new broker's scaled
      // CPU must reach.
      this.desiredBrokerCpuUsage = this.clusterMeanCpuUsage * this.cpuPercentCompletionThreshold;

      LOG.debug("Expected CPU Utilization for broker addition operation to complete is : {} ({}% of mean Utilization {}), "
              + "since one or more brokers have CPU usage more than {}% ",
          this.desiredBrokerCpuUsage, this.cpuPercentCompletionThreshold, this.clusterMeanCpuUsage, lowCpuUtilizationThreshold);

      final Map<Integer, Double> notCompletedBrokers = new HashMap<>();
      for (BrokerAdditionV2StateManager.PendingAddition brokerToAdd : pendingBrokers) {
        try {
          final Broker broker = clusterModel.broker(brokerToAdd.brokerId);
          // A pending broker missing from the model is skipped this pass and stays pending; it is
          // neither timed out nor listed in the summary below.
          if (broker == null) {
            LOG.warn("Unable to find appropriate broker from cluster model for broker id: {}", brokerToAdd.brokerId);
            continue;
          }

          double brokerCpuUsage = broker.load().expectedUtilizationFor(Resource.CPU) / 100;
          long brokerCreationTime = brokerToAdd.createdTimeMs;
          long currentTime = this.time.milliseconds();
          long timeSinceCreation = currentTime - brokerCreationTime;
          // The CPU target is checked before age, so a broker that is past the time limit but has
          // reached the target is completed, not cancelled.
          if (brokerCpuUsage >= this.desiredBrokerCpuUsage) {
            markBrokerAdditionCompleted(brokerToAdd.brokerId, timeSinceCreation);
            LOG.info("Marking the broker addition operation for broker: {} as complete. Time taken for completion is: {}ms. Current "
                    + "CPU of Broker:{}, Mean CPU of Cluster:{}, Desired CPU of Broker:{}.",
                brokerToAdd, timeSinceCreation, brokerCpuUsage, this.clusterMeanCpuUsage,
                this.desiredBrokerCpuUsage);
          } else if (timeSinceCreation >= this.brokerAdditionCompletionDurationThresholdMs) {
            timeoutV2BrokerAddition(brokerToAdd.brokerId, brokerCpuUsage, timeSinceCreation);
          } else {
            // Younger brokers below target are kept only for the summary log; they remain pending
            // in the state manager.
            notCompletedBrokers.put(brokerToAdd.brokerId, brokerCpuUsage);
          }
        } catch (InterruptedException e) {
          throw e;
        } catch (Exception e) {
          LOG.error("Broker Addition Detector encountered an unexpected exception, while evaluating the completion of the broker"
              + " addition operations for broker Id:{}.", brokerToAdd.brokerId, e);
        }
      }
      if (!notCompletedBrokers.isEmpty()) {
        // Builds entries like "kafka-5:0.21" from broker id and scaled CPU; HashMap order means
        // the list order is not fixed.
        final String notCompletedBrokersStr = String.join(", ", notCompletedBrokers.entrySet()
            .stream()
            .map(entry -> String.format("kafka-%d:%.02f", entry.getKey(), entry.getValue()))
            .toArray(String[]::new));
        LOG.info("Finished the broker addition completion check and was left with {} brokers that have not completed their addition yet "
                + "because they didn't reach the desired {}% CPU threshold ({}% of mean Utilization {}). The brokers and their current CPU usage: {}",
            notCompletedBrokers.size(), this.desiredBrokerCpuUsage, this.cpuPercentCompletionThreshold, this.clusterMeanCpuUsage,
            notCompletedBrokersStr);
      }
    } catch (InterruptedException e) {
      // The interrupt is kept, so the thread running the detector sees it, e.g. at shutdown.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      // catch any unexpected error in order to recover from it safely
      LOG.error("Broker Addition Detector encountered an unexpected exception, while evaluating the completion of the broker"
          + " addition operations for brokers.", e);
    }
  }

  /**
   * Completes additions without comparing CPU, because the mean-based target assumes balancing
   * across the whole cluster, which does not happen across cells.
   */
  private void handleCellEnabledClusters() throws InterruptedException {
    LOG.info("Marking all pending broker additions as complete as it is cell enabled cluster. The current expansion threshold expects all brokers "
                + "to have an average CPU but SBC doesn\u2019t balance across cells. Broker Ids are: {}.",
            brokerAdditionV2StateManager.pendingBrokerAdditions());
    final List<BrokerAdditionV2StateManager.PendingAddition> pendingBrokers = brokerAdditionV2StateManager.pendingBrokerAdditions();
    for (BrokerAdditionV2StateManager.PendingAddition brokerToAdd : pendingBrokers) {
      brokerAdditionV2StateManager.completeAddition(brokerToAdd.brokerId);
    }
  }

  /**
   * Completes the addition before recording its age, so a failure in completion leaves the timer
   * untouched.
   */
  private void markBrokerAdditionCompleted(Integer brokerId, long timeSinceCreation) throws InterruptedException {
    brokerAdditionV2StateManager.completeAddition(brokerId);
    brokerAdditionCompletionTimer.update(timeSinceCreation);
  }

  /**
   * Cancellation can be refused, for example when the addition already ended; the result's flag
   * selects which warning is logged, and nothing else changes either way.
   */
  private synchronized void timeoutV2BrokerAddition(int brokerId, double brokerCPUUsage, long timeSinceCreation) throws InterruptedException {
    // timeouts - try to cancel the operation
    long timeoutInSeconds = Duration.ofMillis(this.brokerAdditionCompletionDurationThresholdMs).getSeconds();
    String cause = "Broker Addition Timeout Occurred (" + timeoutInSeconds + " seconds)";
    // The cause text goes to the state manager with the cancellation request and is repeated in
    // the failure log.
    final BrokerAdditionV2StateManager.CancellationResult cancellationResult = brokerAdditionV2StateManager.maybeCancelAddition(brokerId, cause);
    if (cancellationResult.cancelled) {
      LOG.warn("Broker Addition Detector detected an addition timeout for broker {}. "
              + "The broker has been created {} seconds before and it took more than allocated time of {} seconds to "
              + "reach the expected cpu utilization threshold of {} -- the broker is still at {}",
          brokerId,
          Duration.ofMillis(timeSinceCreation).getSeconds(),
          timeoutInSeconds,
          desiredBrokerCpuUsage,
          brokerCPUUsage);
    } else {
      LOG.warn("Broker Addition Detector detected a timeout for broker {} as its already been {} seconds since its creation "
              + "but it could not cancel it because of {}. (the reason for cancellation was: {}). It's possible that the addition "
              + "was in a terminal state (already cancelled or completed).",
          brokerId,
          Duration.ofMillis(timeSinceCreation).getSeconds(),
          cancellationResult.failureReason,
          cause);
    }
  }

  private Double cpuLowUtilizationThreshold() {
    // Read on each call from the constraint's current state, so it follows whichever threshold the
    // toggle most recently applied.
    return updatableBalancingConstraint.balancingConstraint().lowUtilizationRatio(Resource.CPU);
  }

  void changeCpuLowUtilizationThreshold(boolean useCpuLowUtilizationForBrokerAdditions, String reason) {
    // Only the log depends on whether the setting differs; the setter below runs on every call, so
    // repeated passes reapply the same threshold.
    boolean willChange = updatableBalancingConstraint.useCpuLowUtilizationThresholdForBrokerAddition() != useCpuLowUtilizationForBrokerAdditions;
    if (willChange) {
      LOG.info("Changing the CPU low utilization threshold to use the one for broker addition(s): '{}' (if false, the default CPU low "
              + "utilization value is set), this is due to '{}'. Broker additions: {}",
          useCpuLowUtilizationForBrokerAdditions,
          reason,
          brokerAdditionV2StateManager.pendingBrokerAdditions());
    }
    if (useCpuLowUtilizationForBrokerAdditions) {
      updatableBalancingConstraint.setCpuLowUtilizationThresholdForBrokerAddition();
    } else {
      updatableBalancingConstraint.setDefaultCpuLowUtilizationThreshold();
    }
  }
}
