/*
 * Static helpers that compute cluster-wide resource ratios from a cluster model.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;

/**
 * Utilities for the distribution thresholds of resources across the cluster.
 */
public final class DistributionThresholdUtils {

  private DistributionThresholdUtils() {
  }

  /**
   * The cluster's total expected utilization of the resource over its total capacity, as a ratio:
   * brokers at 40% and 60% of a 100% capacity give 0.5.
   */
  public static double clusterUtilizationAverage(ClusterModel clusterModel, Resource resource) {
    // Summing before dividing weights each broker by its capacity rather than averaging per-broker
    // ratios.
    double utilization = 0;
    double capacity = 0;
    for (Broker broker : clusterModel.allBrokers()) {
      utilization += broker.load().expectedUtilizationFor(resource);
      capacity += broker.capacityFor(resource);
    }
    // With no brokers or zero total capacity this is 0.0 / 0.0, which is NaN in Java.
    return utilization / capacity;
  }
}
