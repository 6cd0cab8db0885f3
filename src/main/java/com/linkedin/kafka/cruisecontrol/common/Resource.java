/*
 * The resources modelled per broker; CPU is the only one.
 */
package com.linkedin.kafka.cruisecontrol.common;

/**
 * The broker resources whose utilization is tracked.
 */
public enum Resource {
  CPU
}
