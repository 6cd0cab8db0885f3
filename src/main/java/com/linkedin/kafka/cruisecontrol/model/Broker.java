/*
 * Pairs a broker's per-resource capacity with its mutable load, which the caller fills in after
 * creating the broker.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.EnumMap;
import java.util.Map;

/**
 * A broker of the cluster model, with its capacity per resource and its load.
 */
public class Broker {
  private final Map<Resource, Double> capacity;
  private final Load load = new Load();

  Broker(Map<Resource, Double> capacity) {
    // Copying isolates the broker from later changes to the caller's map. EnumMap's copy
    // constructor throws IllegalArgumentException on an empty map that is not an EnumMap, so
    // capacity must name at least one resource.
    this.capacity = new EnumMap<>(capacity);
  }

  public double capacityFor(Resource resource) {
    // A resource without a capacity reads as 0.0.
    return capacity.getOrDefault(resource, 0.0);
  }

  public Load load() {
    return load;
  }
}
