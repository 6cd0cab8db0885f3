/*
 * A mutable set of brokers keyed by id, built by the caller through createBroker, plus a flag that
 * nothing here reads.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The brokers of a cluster with their capacity and load, as the caller built them.
 */
public class ClusterModel {
  private final Map<Integer, Broker> brokers = new HashMap<>();
  private boolean cellEnabled;

  /**
   * Adds a broker with the given capacity per resource and an empty load, and returns it.
   */
  public Broker createBroker(int brokerId, Map<Resource, Double> capacity) {
    Broker broker = new Broker(capacity);
    // Creating a broker with an id already present replaces the earlier broker and its load.
    brokers.put(brokerId, broker);
    return broker;
  }

  public Broker broker(int brokerId) {
    return brokers.get(brokerId);
  }

  public Set<Broker> allBrokers() {
    // Returns a new set, so adding brokers later does not change a set already handed out.
    return new HashSet<>(brokers.values());
  }

  public boolean isCellEnabled() {
    return cellEnabled;
  }

  public void setCellEnabled(boolean cellEnabled) {
    this.cellEnabled = cellEnabled;
  }
}
