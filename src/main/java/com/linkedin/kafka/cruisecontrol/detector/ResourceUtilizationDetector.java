/*
 * A callback interface: implementations receive the latest cluster model and act on the brokers'
 * resource utilization.
 */
package com.linkedin.kafka.cruisecontrol.detector;

import com.linkedin.kafka.cruisecontrol.model.ClusterModel;

/**
 * A detector that its caller runs with the latest cluster model, to act on the resource utilization
 * of the brokers.
 */
public interface ResourceUtilizationDetector {

  void detectResourceUtilization(ClusterModel clusterModel);
}
