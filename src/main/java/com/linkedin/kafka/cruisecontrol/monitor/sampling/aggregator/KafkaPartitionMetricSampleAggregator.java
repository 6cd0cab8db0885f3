package com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.MetricSampleAggregator;

import org.apache.kafka.common.TopicPartition;

/**
 * Keeps the size on disk, in bytes, of each partition's leader replica by window.
 */
public class KafkaPartitionMetricSampleAggregator extends MetricSampleAggregator<TopicPartition> {
}
