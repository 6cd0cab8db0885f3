package com.linkedin.kafka.cruisecontrol.config;

/**
 * Resolves the capacity of the brokers. The metric sampling components take it but call none of its
 * members yet, so it holds none.
 */
public class BrokerCapacityConfigResolver {
}
