/*
 * Maps each resource to the ratio under which a broker counts as low-utilized.
 */
package com.linkedin.kafka.cruisecontrol.analyzer;

import com.linkedin.kafka.cruisecontrol.common.Resource;

/**
 * The balancing thresholds in force.
 */
public class BalancingConstraint {
  private final double cpuLowUtilizationRatio;

  public BalancingConstraint(double cpuLowUtilizationRatio) {
    this.cpuLowUtilizationRatio = cpuLowUtilizationRatio;
  }

  /**
   * The utilization below which a broker counts as low-utilized for the resource, as a ratio.
   */
  public double lowUtilizationRatio(Resource resource) {
    // The switch has no default, so adding a Resource constant fails to compile until a case is
    // added here.
    return switch (resource) {
      case CPU -> cpuLowUtilizationRatio;
    };
  }
}
