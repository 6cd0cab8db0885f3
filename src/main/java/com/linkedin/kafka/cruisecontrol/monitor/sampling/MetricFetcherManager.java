/*
 * Turns the brokers' log-dir descriptions into size samples for one window. fetchSamples asks
 * every broker in the options' cluster for its log dirs in one request bounded by the timeout, and
 * flattens the results into a size per replica. It then walks the metadata's partitions, adding a
 * replica sample for each replica with a known size, and a partition sample when that replica is
 * the partition's leader. start must run before fetchSamples when no admin client was passed in,
 * because fetchSamples uses the field directly. shutdown closes the client whether it was passed
 * in or created by start.
 */
package com.linkedin.kafka.cruisecontrol.monitor.sampling;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUtils;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityConfigResolver;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator.KafkaPartitionMetricSampleAggregator;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator.KafkaReplicaMetricSampleAggregator;

import io.confluent.databalancer.metrics.GeneralSBCMetricsRegistry;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeLogDirsOptions;
import org.apache.kafka.clients.admin.LogDirDescription;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionReplica;
import org.apache.kafka.common.utils.Time;

/**
 * Fetches the metric samples of a window from the cluster's brokers and hands them to the replica and
 * partition sample aggregators. A sample is the size on disk of a replica, in bytes.
 */
public class MetricFetcherManager {
    private static final Logger LOG = LoggerFactory.getLogger(MetricFetcherManager.class);
    private final KafkaCruiseControlConfig config;
    private final KafkaReplicaMetricSampleAggregator replicaMetricSampleAggregator;
    private final KafkaPartitionMetricSampleAggregator partitionMetricSampleAggregator;
    /**
     * Not final because start creates the client when none was passed in.
     */
    private Admin admin;

    /**
     * @param admin the admin client to fetch with; when null, {@link #start()} creates one from the
     *              config's bootstrap servers. The time, metrics registry and capacity resolver are not
     *              used by this fetcher.
     */
    public MetricFetcherManager(KafkaCruiseControlConfig config,
                                KafkaReplicaMetricSampleAggregator replicaMetricSampleAggregator,
                                KafkaPartitionMetricSampleAggregator partitionMetricSampleAggregator,
                                Time time,
                                GeneralSBCMetricsRegistry metricsRegistry,
                                BrokerCapacityConfigResolver brokerCapacityConfigResolver,
                                Admin admin) {
        this.config = config;
        this.replicaMetricSampleAggregator = replicaMetricSampleAggregator;
        this.partitionMetricSampleAggregator = partitionMetricSampleAggregator;
        this.admin = admin;
    }

    public synchronized void start() {
        // Repeated start calls keep the first client instead of creating another.
        if (admin == null) {
            admin = KafkaCruiseControlUtils.createAdmin(config);
        }
    }

    /**
     * Fetches the size of every replica of the options' cluster within the timeout, and adds one sample
     * per replica and one per partition (its leader's replica) for the options' window.
     *
     * @return true when there was a sampling error: the fetch failed or timed out.
     */
    public boolean fetchSamples(SamplingOptions samplingOptions, long timeoutMs) {
        Cluster cluster = samplingOptions.cluster();
        Map<Integer, Map<String, LogDirDescription>> logDirsByBroker;
        try {
            logDirsByBroker = admin.describeLogDirs(cluster.nodes().stream().map(Node::id).collect(Collectors.toSet()),
                                                    new DescribeLogDirsOptions().timeoutMs((int) Math.min(timeoutMs, Integer.MAX_VALUE)))
                                   .allDescriptions().get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | TimeoutException e) {
            // A failed or timed-out fetch adds no samples for the window and reports the error to
            // the caller through the return value.
            LOG.warn("Failed to fetch the replica sizes of window [{}, {}].", samplingOptions.startTimeMs(), samplingOptions.endTimeMs(), e);
            return true;
        } catch (InterruptedException e) {
            // An interrupt is rethrown as an unchecked exception rather than reported as a
            // sampling error.
            throw new RuntimeException(e);
        }

        Map<TopicPartitionReplica, Long> replicaSizes = new HashMap<>();
        logDirsByBroker.forEach((brokerId, logDirs) -> logDirs.values().forEach(logDir -> logDir.replicaInfos().forEach(
            (tp, replicaInfo) -> replicaSizes.put(new TopicPartitionReplica(tp.topic(), tp.partition(), brokerId), replicaInfo.size()))));

        // All samples of this fetch go under the window's start time.
        long windowStartMs = samplingOptions.startTimeMs();
        // Walking the metadata rather than the log dirs skips replicas that are on disk but not in
        // the metadata.
        for (String topic : cluster.topics()) {
            for (PartitionInfo partition : cluster.partitionsForTopic(topic)) {
                for (Node replica : partition.replicas()) {
                    TopicPartitionReplica topicPartitionReplica = new TopicPartitionReplica(topic, partition.partition(), replica.id());
                    Long size = replicaSizes.get(topicPartitionReplica);
                    if (size == null) {
                        // A replica in the metadata that no log dir reported gets no sample of
                        // either kind.
                        continue;
                    }
                    replicaMetricSampleAggregator.addSample(windowStartMs, topicPartitionReplica, size);
                    // Replicas on brokers 1 and 2 sized 100 and 120, with the leader on 2, give
                    // replica samples of 100 and 120 and a partition sample of 120. A partition
                    // with no leader gets no partition sample.
                    if (partition.leader() != null && partition.leader().id() == replica.id()) {
                        partitionMetricSampleAggregator.addSample(windowStartMs, new TopicPartition(topic, partition.partition()), size);
                    }
                }
            }
        }
        // False means no error, even when no sample was added.
        return false;
    }

    public synchronized void shutdown() {
        if (admin != null) {
            // The client is closed but kept in the field, so start will not create a new one
            // afterwards.
            admin.close();
        }
    }
}
