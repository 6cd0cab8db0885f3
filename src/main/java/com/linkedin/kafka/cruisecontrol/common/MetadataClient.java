/*
 * Caches one snapshot of the cluster's metadata and reads a new one through an admin client once
 * the snapshot reaches the configured maximum age. A read describes the cluster, lists every topic
 * including internal ones, describes them all, and builds a Kafka Cluster from the results. Each
 * of these calls blocks until it completes. maybeRefreshMetadata is synchronized, so concurrent
 * callers wait for one read instead of issuing several. The admin client is created in the
 * constructor.
 */
package com.linkedin.kafka.cruisecontrol.common;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUtils;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.utils.Time;

/**
 * Reads the cluster's metadata from its brokers, again once it is older than the configured age.
 */
public class MetadataClient {
    private static final Logger LOG = LoggerFactory.getLogger(MetadataClient.class);
    private final Admin admin;
    private final Time time;
    private final long metadataMaxAgeMs;
    /**
     * Null until the first successful read; afterwards it always holds the last snapshot that read
     * successfully.
     */
    private Metadata metadata;
    /**
     * Set only after a read succeeds, so a failed read is retried on the next call.
     */
    private long lastRefreshMs;

    public MetadataClient(KafkaCruiseControlConfig config, Time time) {
        this.admin = KafkaCruiseControlUtils.createAdmin(config);
        this.time = time;
        this.metadataMaxAgeMs = config.getLong(KafkaCruiseControlConfig.METADATA_MAX_AGE_MS_CONFIG);
    }

    /**
     * Reads the metadata again when it is older than the configured age, and returns it.
     */
    public synchronized Metadata maybeRefreshMetadata() {
        long nowMs = time.milliseconds();
        // With max age 300,000 ms and the last refresh at 1,000, a call at 301,000 reads again. A
        // max age of 0 makes every call read.
        if (metadata == null || nowMs - lastRefreshMs >= metadataMaxAgeMs) {
            try {
                metadata = new Metadata(readCluster());
                lastRefreshMs = nowMs;
                LOG.debug("Refreshed the cluster metadata: {}", metadata.cluster());
            } catch (InterruptedException | ExecutionException e) {
                // The cached snapshot is left as it was, because the assignment happens only after
                // readCluster returns.
                throw new KafkaException("Failed to read the cluster metadata", e);
            }
        }
        return metadata;
    }

    private Cluster readCluster() throws InterruptedException, ExecutionException {
        DescribeClusterResult description = admin.describeCluster();
        // Copied into a new list for the Cluster constructor.
        List<Node> nodes = new ArrayList<>(description.nodes().get());
        Map<String, TopicDescription> topics =
            admin.describeTopics(admin.listTopics(new ListTopicsOptions().listInternal(true)).names().get()).allTopicNames().get();
        List<PartitionInfo> partitions = new ArrayList<>();
        for (TopicDescription topic : topics.values()) {
            for (TopicPartitionInfo partition : topic.partitions()) {
                partitions.add(new PartitionInfo(topic.name(), partition.partition(), partition.leader(),
                                                 partition.replicas().toArray(new Node[0]), partition.isr().toArray(new Node[0])));
            }
        }
        // The unauthorized and invalid topic sets are always empty here.
        return new Cluster(description.clusterId().get(), nodes, partitions, Collections.emptySet(), Collections.emptySet(),
                           description.controller().get());
    }

    /**
     * The cluster's metadata as last read.
     */
    public static final class Metadata {
        private final Cluster cluster;

        Metadata(Cluster cluster) {
            this.cluster = cluster;
        }

        public Cluster cluster() {
            return cluster;
        }
    }
}
