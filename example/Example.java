/*
 * Drives three components against a local broker and prints what each one did, in a fixed order:
 * broker addition detection, then metric sampling, then log events. main creates one Yammer
 * MetricsRegistry and wraps it in a GeneralSBCMetricsRegistry that the first two steps share, so
 * the gauges and meters those components register can be read back from the raw registry by class
 * and name. The sampling step makes sure the topic exists and holds data, starts the sampling
 * task's thread, and steers it through pause, resume, invalidation and shutdown. It polls the
 * replica aggregator to learn when new windows have been sampled. The log events step prints what
 * its emitter receives.
 */
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlOperationMetricsTracker;
import com.linkedin.kafka.cruisecontrol.analyzer.UpdatableBalancingConstraint;
import com.linkedin.kafka.cruisecontrol.common.MetadataClient;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityConfigResolver;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.detector.BrokerAdditionDetector;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.MetricFetcherManager;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator.KafkaPartitionMetricSampleAggregator;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator.KafkaReplicaMetricSampleAggregator;
import com.linkedin.kafka.cruisecontrol.monitor.task.MetricSamplingTask;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import io.confluent.databalancer.metrics.GeneralSBCMetricsRegistry;
import io.confluent.databalancer.operation.BrokerAdditionV2StateManager;
import io.confluent.logevents.connect.LogEventState;
import io.confluent.logevents.connect.LogEvents;
import io.confluent.logevents.connect.LogEventsEmitter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;

/**
 * Plays the callers of the three components, against the local broker that kafka/start runs on
 * 127.0.0.1:9092, and prints what each component did.
 */
public class Example {
    private static final String BROKER = "127.0.0.1:9092";
    private static final String TOPIC = "example-topic";

    public static void main(String[] args) throws Exception {
        // Set before any logger is created, because the simple logger reads its default level when
        // it first initializes; set later, the setting would have no effect.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        // A single registry is shared by every component so that report and the gauge loop can
        // find their metrics by name afterwards.
        MetricsRegistry registry = new MetricsRegistry();
        GeneralSBCMetricsRegistry metrics = new GeneralSBCMetricsRegistry(registry);
        brokerAddition(metrics, registry);
        metricSampling(metrics, registry);
        logEvents();
    }

    private static void brokerAddition(GeneralSBCMetricsRegistry metrics, MetricsRegistry registry) {
        System.out.println("== Broker addition");
        // Only bootstrap.servers is given, so every threshold takes its default from
        // KafkaCruiseControlConfig: the low-utilization ratios 0.0 and 0.2, the mean CPU fraction
        // 0.8 and the 3,600,000 ms elapsed-time limit.
        KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(Map.of("bootstrap.servers", BROKER));
        BrokerAdditionV2StateManager additions = new BrokerAdditionV2StateManager();
        long nowMs = Time.SYSTEM.milliseconds();
        // Brokers 3 and 4 started their additions 60,000 ms (one minute) ago, well within the
        // default one-hour elapsed-time threshold.
        additions.addPendingAddition(3, nowMs - 60_000);
        additions.addPendingAddition(4, nowMs - 60_000);
        // 2 * 86,400,000 ms is two days, far past the default 3,600,000 ms elapsed-time threshold,
        // so broker 5's addition is the old one.
        additions.addPendingAddition(5, nowMs - 2 * 86_400_000L);

        // Old brokers 0 and 1, new brokers 3, 4 and 5, each with a CPU capacity of 100%.
        ClusterModel model = new ClusterModel();
        // Summed, these loads are 175% over 500% of capacity, so
        // DistributionThresholdUtils.clusterUtilizationAverage of this model is 0.35.
        Map<Integer, Double> cpuPercentByBroker = Map.of(0, 70.0, 1, 50.0, 3, 45.0, 4, 5.0, 5, 5.0);
        // createBroker returns the broker it adds, so its load is set inline; the iteration order
        // of Map.of does not matter because brokers are keyed by id.
        cpuPercentByBroker.forEach((id, cpu) -> model.createBroker(id, Map.of(Resource.CPU, 100.0)).load().setExpectedUtilization(Resource.CPU, cpu));
        System.out.println("CPU % by broker: " + cpuPercentByBroker + ", pending: " + additions.pendingBrokerAdditions());

        new BrokerAdditionDetector(config, Time.SYSTEM, metrics, additions,
                                   new KafkaCruiseControlOperationMetricsTracker(metrics, Time.SYSTEM),
                                   new UpdatableBalancingConstraint(config)).detectResourceUtilization(model);

        System.out.println("still pending: " + additions.pendingBrokerAdditions());
        for (int id : List.of(3, 5)) {
            // Asking to cancel an addition that has ended tells how it ended.
            System.out.println(additions.maybeCancelAddition(id, "example").failureReason);
        }
        for (String gauge : List.of(BrokerAdditionDetector.BROKER_ADDITION_COMPUTED_MEAN_CPU_GAUGE_METRIC_NAME,
                                    BrokerAdditionDetector.BROKER_ADDITION_DESIRED_NEW_BROKER_CPU_GAUGE_METRIC_NAME,
                                    BrokerAdditionDetector.IN_PROGRESS_ADDITIONS_METRIC_NAME)) {
            // Looks up the gauge in the raw registry under the detector's class and the gauge's
            // name, and prints its current value.
            System.out.println(gauge + " = " + ((Gauge<?>) registry.allMetrics().get(new MetricName(BrokerAdditionDetector.class, gauge))).value());
        }
    }

    private static void metricSampling(GeneralSBCMetricsRegistry metrics, MetricsRegistry registry) throws Exception {
        System.out.println("== Metric sampling");
        // The admin client is closed by try-with-resources before sampling starts; the task reads
        // metadata through its own MetadataClient.
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", BROKER))) {
            // The topic is created only when absent, with 2 partitions and replication factor 1,
            // so reruns reuse it. get() blocks until creation finishes.
            if (!admin.listTopics().names().get().contains(TOPIC)) {
                admin.createTopics(List.of(new NewTopic(TOPIC, 2, (short) 1))).all().get();
            }
        }
        Properties producerConfig = new Properties();
        producerConfig.put("bootstrap.servers", BROKER);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(producerConfig, new StringSerializer(), new StringSerializer())) {
            for (int i = 0; i < 20; i++) {
                // Each get() waits for the send to be acknowledged, so all 20 records are written
                // before sampling measures replica sizes.
                producer.send(new ProducerRecord<>(TOPIC, "key-" + i, "record-" + i)).get();
            }
        }

        // A one-second sampling interval instead of the 300,000 ms default makes windows fill
        // within seconds.
        KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(Map.of("bootstrap.servers", BROKER, "metric.sampling.interval.ms", 1_000));
        KafkaReplicaMetricSampleAggregator replicaSamples = new KafkaReplicaMetricSampleAggregator();
        KafkaPartitionMetricSampleAggregator partitionSamples = new KafkaPartitionMetricSampleAggregator();
        MetricSamplingTask task = new MetricSamplingTask(config, replicaSamples, partitionSamples, new MetadataClient(config, Time.SYSTEM),
                                                         Time.SYSTEM, metrics, new BrokerCapacityConfigResolver());
        // Starts the task's thread; from here the task adds samples to both aggregators while this
        // thread polls them.
        task.start();
        // Blocks until the task has sampled at least two windows; the wait has no timeout.
        waitForWindows(replicaSamples, 2);
        replicaSamples.samplesByWindowStartMs().forEach((windowStartMs, samples) -> samples.forEach((replica, size) -> {
            // Only the example topic is printed; the samples can include every other topic in the
            // cluster's metadata as well.
            if (replica.topic().equals(TOPIC)) {
                System.out.println("window " + windowStartMs + ": replica " + replica + " holds " + size.longValue() + " bytes");
            }
        }));
        // A partition's sample is its leader replica's size, so with replication factor 1 each
        // partition prints the same size as its only replica.
        partitionSamples.samplesByWindowStartMs().forEach((windowStartMs, samples) -> samples.forEach((partition, size) -> {
            if (partition.topic().equals(TOPIC)) {
                System.out.println("window " + windowStartMs + ": partition " + partition + " holds " + size.longValue() + " bytes");
            }
        }));
        report(task, registry, replicaSamples);

        // A pause is refused while a window is being sampled, so the caller pauses while the task is RUNNING.
        while (true) {
            synchronized (task) {
                if (task.state() == MetricSamplingTask.MetricSamplingTaskState.RUNNING) {
                    task.pauseSampling("example pause");
                    break;
                }
            }
            // The sleep is outside the synchronized block so the monitor is not held while this
            // thread waits.
            Thread.sleep(10);
        }
        // 2,500 ms spans at least two one-second windows, so the next report shows what the pause
        // did to the window count and meters.
        Thread.sleep(2_500);
        report(task, registry, replicaSamples);

        task.resumeSampling("example resume");
        // Waits for at least one window beyond those sampled before the resume.
        waitForWindows(replicaSamples, replicaSamples.samplesByWindowStartMs().size() + 1);
        report(task, registry, replicaSamples);

        long invalidationMs = Time.SYSTEM.milliseconds();
        task.handleInvalidation(invalidationMs);
        // Polls until the newest sampled window starts at or after the invalidation time. lastKey
        // cannot fail on an empty map here, because windows were already sampled.
        while (replicaSamples.samplesByWindowStartMs().lastKey() < invalidationMs) {
            Thread.sleep(20);
        }
        System.out.println("invalidated at " + invalidationMs + "; next window sampled starts at "
                           + replicaSamples.samplesByWindowStartMs().tailMap(invalidationMs).firstKey());
        report(task, registry, replicaSamples);

        task.shutdown();
        // Waits at most 10,000 ms for the thread to end, so the final line can still report it
        // alive.
        task.join(10_000);
        report(task, registry, replicaSamples);
        System.out.println("after shutdown the task's thread is " + (task.isAlive() ? "alive" : "ended"));
    }

    private static void waitForWindows(KafkaReplicaMetricSampleAggregator replicaSamples, int windows) throws InterruptedException {
        // Polls every 20 ms; each call copies the samples, and only their count is used.
        while (replicaSamples.samplesByWindowStartMs().size() < windows) {
            Thread.sleep(20);
        }
    }

    private static void report(MetricSamplingTask task, MetricsRegistry registry, KafkaReplicaMetricSampleAggregator replicaSamples) {
        StringBuilder line = new StringBuilder("state " + task.state() + ", windows sampled " + replicaSamples.samplesByWindowStartMs().size());
        for (String meter : List.of(MetricSamplingTask.SAMPLING_LOOP_SUCCESS_RATE_METRIC_NAME, MetricSamplingTask.SAMPLING_LOOP_SKIPPED_RATE_METRIC_NAME,
                                    MetricSamplingTask.SAMPLING_LOOP_FAILURE_RATE_METRIC_NAME)) {
            // The meter names are MetricSamplingTask constants but are looked up under
            // MetricFetcherManager's class; count() is the total number of marks, not a rate.
            line.append(", ").append(meter).append(' ').append(((Meter) registry.allMetrics().get(new MetricName(MetricFetcherManager.class, meter))).count());
        }
        System.out.println(line);
    }

    private static void logEvents() {
        System.out.println("== Log events");
        // The supplier yields an emitter that prints each entry on one line by replacing its
        // newlines with spaces.
        Supplier<LogEventsEmitter> emitter = () -> (entry, subject, source, type) ->
            System.out.println("emitted " + type + " for " + subject + " from " + source + ": " + entry.toString().replace('\n', ' '));
        Map<String, String> connectorConfig = Map.of("ccloud.metadata.environment.id", "env-1", "ccloud.metadata.kafka.cluster.id", "lkc-1");
        Map<String, LogEventState> states = new HashMap<>();
        // computeIfAbsent keeps the first state registered for a key, so a later state under the
        // same key does not replace it.
        LogEventState state = LogEvents.createLogEventState(entry -> states.computeIfAbsent(entry.getKey(), id -> entry.getValue()), "orders", 60_000);

        // The failure carries an IOException cause, so the emitted entry has a cause chain of two
        // exceptions.
        RuntimeException failure = new RuntimeException("connector failed", new IOException("disk full"));
        LogEvents.connectorFailedEvent(emitter, connectorConfig, "orders", failure, Optional.of(state));
        System.out.println("the same failure again, through the connector's LogEventState (skipped as a duplicate):");
        LogEvents.connectorFailedEvent(emitter, connectorConfig, "orders", failure, Optional.of(state));
        LogEvents.connectorTaskFailedEvent(emitter, connectorConfig, "orders", "0", new IllegalStateException("task failed"), Optional.empty());
    }
}
