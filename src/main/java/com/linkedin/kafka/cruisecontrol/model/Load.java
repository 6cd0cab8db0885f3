/*
 * Stores the expected utilization per resource; CPU is in percent.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.EnumMap;
import java.util.Map;

/**
 * The expected utilization of a broker per resource. CPU is in percent (0-100).
 */
public class Load {
  private final Map<Resource, Double> expectedUtilization = new EnumMap<>(Resource.class);

  public double expectedUtilizationFor(Resource resource) {
    // A resource with no utilization set reads as 0.0.
    return expectedUtilization.getOrDefault(resource, 0.0);
  }

  public void setExpectedUtilization(Resource resource, double utilization) {
    // A later call for the same resource replaces the earlier value.
    expectedUtilization.put(resource, utilization);
  }
}
