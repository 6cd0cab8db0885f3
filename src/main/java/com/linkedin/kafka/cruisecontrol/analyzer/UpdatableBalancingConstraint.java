/*
 * Builds both constraints once from the config and hands out one of them according to a flag.
 * Config changes made after construction are never seen.
 */
package com.linkedin.kafka.cruisecontrol.analyzer;

import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

/**
 * Holds the balancing constraint in force, which switches between the default CPU low-utilization
 * threshold and the one for broker additions. A switch shows in {@link #balancingConstraint()} at once.
 */
public class UpdatableBalancingConstraint {
  private final BalancingConstraint defaultConstraint;
  private final BalancingConstraint brokerAdditionConstraint;
  /**
   * Volatile, so a switch made on one thread is seen at once by readers on other threads. It
   * starts false, so the default constraint is in force until a switch.
   */
  private volatile boolean useCpuLowUtilizationThresholdForBrokerAddition;

  public UpdatableBalancingConstraint(KafkaCruiseControlConfig config) {
    this.defaultConstraint =
        new BalancingConstraint(config.getDouble(KafkaCruiseControlConfig.CPU_LOW_UTILIZATION_THRESHOLD_CONFIG));
    this.brokerAdditionConstraint =
        new BalancingConstraint(config.getDouble(KafkaCruiseControlConfig.BROKER_ADDITION_CPU_LOW_UTILIZATION_THRESHOLD_CONFIG));
  }

  public BalancingConstraint balancingConstraint() {
    return useCpuLowUtilizationThresholdForBrokerAddition ? brokerAdditionConstraint : defaultConstraint;
  }

  public boolean useCpuLowUtilizationThresholdForBrokerAddition() {
    return useCpuLowUtilizationThresholdForBrokerAddition;
  }

  public void setCpuLowUtilizationThresholdForBrokerAddition() {
    useCpuLowUtilizationThresholdForBrokerAddition = true;
  }

  public void setDefaultCpuLowUtilizationThreshold() {
    useCpuLowUtilizationThresholdForBrokerAddition = false;
  }
}
