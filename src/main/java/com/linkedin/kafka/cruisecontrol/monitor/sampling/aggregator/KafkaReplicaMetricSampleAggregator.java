package com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.MetricSampleAggregator;

import org.apache.kafka.common.TopicPartitionReplica;

/**
 * Keeps the size on disk, in bytes, of each replica by window.
 */
public class KafkaReplicaMetricSampleAggregator extends MetricSampleAggregator<TopicPartitionReplica> {
}
