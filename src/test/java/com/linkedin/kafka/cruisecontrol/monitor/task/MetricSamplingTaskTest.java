/*
 * Tests the metric sampling task against a live local broker and through its scheduler. One test
 * runs the real thread and watches windows fill the shared replica and partition aggregators. It
 * then pauses, resumes and invalidates the task, and shuts it down. The other tests call configure
 * without start and drive the scheduler on the test thread with fixed times. They check how the
 * target window and sleep time are chosen, when sampling is skipped, how a wait ends, and that a
 * failed fetch counts as a sampling error.
 */
package com.linkedin.kafka.cruisecontrol.monitor.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.MetricsWindow;
import com.linkedin.kafka.cruisecontrol.common.MetadataClient;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityConfigResolver;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.MetricFetcherManager;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator.KafkaPartitionMetricSampleAggregator;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator.KafkaReplicaMetricSampleAggregator;
import com.linkedin.kafka.cruisecontrol.monitor.task.MetricSamplingTask.AwakeningReason;
import com.linkedin.kafka.cruisecontrol.monitor.task.MetricSamplingTask.MetricSamplingTaskState;
import com.linkedin.kafka.cruisecontrol.monitor.task.MetricSamplingTask.NextSamplingStep;
import com.linkedin.kafka.cruisecontrol.monitor.task.MetricSamplingTask.NextWindowStep;
import com.linkedin.kafka.cruisecontrol.monitor.task.MetricSamplingTask.SamplingStep;
import com.linkedin.kafka.cruisecontrol.monitor.task.MetricSamplingTask.WindowSamplingInstruction;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import io.confluent.databalancer.metrics.GeneralSBCMetricsRegistry;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionReplica;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.Test;

/**
 * Needs the local broker of kafka/start on 127.0.0.1:9092.
 */
public class MetricSamplingTaskTest {
    private static final String BROKER = "127.0.0.1:9092";
    private final MetricsRegistry registry = new MetricsRegistry();
    /**
     * Shared by every task a test builds. The tests read these aggregators directly to see which
     * windows were filled and with what sizes.
     */
    private final KafkaReplicaMetricSampleAggregator replicaSamples = new KafkaReplicaMetricSampleAggregator();
    private final KafkaPartitionMetricSampleAggregator partitionSamples = new KafkaPartitionMetricSampleAggregator();

    private static KafkaCruiseControlConfig config(String bootstrapServers, long samplingIntervalMs) {
        return new KafkaCruiseControlConfig(Map.of("bootstrap.servers", bootstrapServers, "metric.sampling.interval.ms", samplingIntervalMs));
    }

    private MetricSamplingTask task(String fetchBootstrapServers, long samplingIntervalMs) {
        // Only the fetcher uses the bootstrap servers given here; metadata always comes from the
        // local broker. This lets failedFetchIsASamplingError point the fetch at a dead port while
        // metadata still resolves.
        return new MetricSamplingTask(config(fetchBootstrapServers, samplingIntervalMs), replicaSamples, partitionSamples,
                                      new MetadataClient(config(BROKER, samplingIntervalMs), Time.SYSTEM), Time.SYSTEM,
                                      new GeneralSBCMetricsRegistry(registry), new BrokerCapacityConfigResolver());
    }

    private long meterCount(String name) {
        return ((Meter) registry.allMetrics().get(new MetricName(MetricFetcherManager.class, name))).count();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds and fails with a message once that deadline
        // passes.
        long deadlineMs = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadlineMs, "condition not met in time");
            Thread.sleep(20);
        }
    }

    /**
     * Runs the action while the task is RUNNING; the task's lock keeps the sampling thread from changing
     * the state meanwhile.
     */
    private static void whileRunning(MetricSamplingTask task, Runnable action) throws InterruptedException {
        while (true) {
            synchronized (task) {
                if (task.state() == MetricSamplingTaskState.RUNNING) {
                    action.run();
                    return;
                }
            }
            // Sleeps outside the lock, so the sampling thread can take it and return the task to
            // RUNNING.
            Thread.sleep(5);
        }
    }

    @Test
    public void samplesWindowsFromTheBrokerAndObeysItsCallers() throws Exception {
        String topic = "sampling-" + UUID.randomUUID();
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", BROKER))) {
            // One partition with one replica, so the partition's leader is the replica checked
            // below, on broker 1.
            admin.createTopics(List.of(new NewTopic(topic, 1, (short) 1))).all().get();
        }
        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers", BROKER);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(producerProps, new StringSerializer(), new StringSerializer())) {
            for (int i = 0; i < 10; i++) {
                // Each send is awaited, so all ten records are written before sampling starts and
                // the replica's size is above zero.
                producer.send(new ProducerRecord<>(topic, "record-" + i)).get();
            }
        }
        TopicPartition partition = new TopicPartition(topic, 0);
        TopicPartitionReplica replica = new TopicPartitionReplica(topic, 0, 1);

        MetricSamplingTask task = task(BROKER, 1_000);
        task.start();
        waitFor(() -> replicaSamples.samplesByWindowStartMs().size() >= 2);
        SortedMap<Long, Map<TopicPartitionReplica, Double>> replicaWindows = replicaSamples.samplesByWindowStartMs();
        long firstWindowMs = replicaWindows.firstKey();
        // The first two windows are one interval apart: T and T + 1000.
        assertEquals(List.of(firstWindowMs, firstWindowMs + 1_000), List.copyOf(replicaWindows.keySet()).subList(0, 2));
        assertTrue(replicaWindows.get(firstWindowMs).get(replica) > 0);
        // With a single replica, the leader's size in a window equals that replica's size in the
        // same window.
        assertEquals(replicaWindows.get(firstWindowMs).get(replica), partitionSamples.samplesByWindowStartMs().get(firstWindowMs).get(partition));
        assertTrue(meterCount(MetricSamplingTask.SAMPLING_LOOP_SUCCESS_RATE_METRIC_NAME) >= 2);

        // The pause is asked for only while RUNNING, because in SAMPLING pauseSampling throws
        // IllegalStateException.
        whileRunning(task, () -> task.pauseSampling("test pause"));
        int windowsWhenPaused = replicaSamples.samplesByWindowStartMs().size();
        // After a skip has been counted, waiting another full second without a new window shows
        // that the pause holds.
        waitFor(() -> meterCount(MetricSamplingTask.SAMPLING_LOOP_SKIPPED_RATE_METRIC_NAME) >= 1);
        Thread.sleep(1_000);
        assertEquals(windowsWhenPaused, replicaSamples.samplesByWindowStartMs().size());

        task.resumeSampling("test resume");
        waitFor(() -> replicaSamples.samplesByWindowStartMs().size() > windowsWhenPaused);

        long invalidationMs = System.currentTimeMillis();
        whileRunning(task, () -> task.handleInvalidation(invalidationMs));
        waitFor(() -> replicaSamples.samplesByWindowStartMs().lastKey() >= invalidationMs);
        // After invalidation at T, windows are realigned to start at T, so the first window at or
        // after T starts exactly at T.
        assertEquals(invalidationMs, (long) replicaSamples.samplesByWindowStartMs().tailMap(invalidationMs).firstKey());

        task.shutdown();
        // Waits up to 10 seconds for the thread to exit after shutdown.
        task.join(10_000);
        assertFalse(task.isAlive());
    }

    @Test
    public void computeTargetWindowBranches() {
        MetricSamplingTask task = task(BROKER, 1_000);
        // Configured but not started, so the scheduler runs only on the test thread and with the
        // times the test passes in.
        task.configure();
        MetricSamplingTask.SamplingScheduler scheduler = task.samplingScheduler();
        try {
            // Nothing sampled yet, and window [4000, 4999] has ended, so it is sampled at once.
            // The time given is 5999, the end of the window that holds 5500.
            assertInstruction(NextWindowStep.RUN_NOW, 4_000, 5_999, scheduler.computeTargetWindow(5_500, 1_000, MetricsWindow.empty(1_000)));
            // Window 4000 is already sampled. The next target, 5000, ends at 5999, so the
            // scheduler sleeps until then.
            assertInstruction(NextWindowStep.SLEEP_UNTIL, 5_000, 5_999, scheduler.computeTargetWindow(5_500, 1_000, new MetricsWindow(4_000, 1_000)));
            // Already sampled the current window: sleep until the end of the window after it.
            assertInstruction(NextWindowStep.SLEEP_UNTIL, 6_000, 6_999, scheduler.computeTargetWindow(5_500, 1_000, new MetricsWindow(5_000, 1_000)));
            // A last window whose length, 500, differs from the 1000 ms interval is rejected.
            assertThrows(IllegalArgumentException.class, () -> scheduler.computeTargetWindow(5_500, 1_000, new MetricsWindow(4_000, 500)));

            // After an invalidation at 5250 the windows start at 5250, and the one holding it is sampled once it ends.
            scheduler.handleWindowInvalidation(5_250);
            // Windows now start at 5250 + k × 1000. The window holding 5500 is [5250, 6249] and
            // has not ended, so the scheduler sleeps until 6249, whatever window was sampled last.
            assertInstruction(NextWindowStep.SLEEP_UNTIL, 5_250, 6_249, scheduler.computeTargetWindow(5_500, 1_000, new MetricsWindow(3_000, 1_000)));
            assertInstruction(NextWindowStep.SLEEP_UNTIL, 5_250, 6_249, scheduler.computeTargetWindow(5_500, 1_000, new MetricsWindow(4_500, 1_000)));
            // At 6300, window [5250, 6249] has ended, so it runs now. 7249 ends [6250, 7249], the
            // window holding 6300.
            assertInstruction(NextWindowStep.RUN_NOW, 5_250, 7_249, scheduler.computeTargetWindow(6_300, 1_000, new MetricsWindow(3_000, 1_000)));
        } finally {
            task.shutdown();
        }
    }

    private static void assertInstruction(NextWindowStep step, long targetStartMs, long timeMs, WindowSamplingInstruction instruction) {
        assertEquals(step, instruction.samplingInstruction);
        assertEquals(targetStartMs, instruction.targetWindow.startMs());
        assertEquals(timeMs, instruction.timeMs);
    }

    @Test
    public void samplingIsSkippedWhenNotRunningOrAwaitingAPause() {
        MetricSamplingTask task = task(BROKER, 1_000);
        task.configure();
        MetricSamplingTask.SamplingScheduler scheduler = task.samplingScheduler();
        // A fixed instruction to sample window 4000 now, with 5999 as its time.
        WindowSamplingInstruction runNow = new WindowSamplingInstruction(NextWindowStep.RUN_NOW, new MetricsWindow(4_000, 1_000), 5_999, "test");
        try {
            task.pauseSampling("test");
            SamplingStep paused = scheduler.takeNextStep(5_500, runNow);
            assertEquals(NextSamplingStep.SKIP_SAMPLING, paused.nextSamplingStep);
            // Paused: nothing is sampled, and the sleep is the time left to the instruction's
            // time, 5999 − 5500 = 499 ms.
            assertEquals(Duration.ofMillis(499), paused.sleepDuration);
            task.resumeSampling("test");

            // Moves the task to SAMPLING directly. A pause asked for in that state is refused, but
            // it is remembered as awaited.
            assertTrue(task.compareAndSetState(MetricSamplingTaskState.RUNNING, MetricSamplingTaskState.SAMPLING));
            assertThrows(IllegalStateException.class, () -> task.pauseSampling("refused"));
            assertTrue(task.awaitingPauseSampling());
            assertTrue(task.compareAndSetState(MetricSamplingTaskState.SAMPLING, MetricSamplingTaskState.RUNNING));
            // Back in RUNNING with a pause awaited, the step skips sampling. It backs off by the
            // error backoff instead of sleeping to 5999, and leaves the state at RUNNING.
            SamplingStep awaitingPause = scheduler.takeNextStep(5_500, runNow);
            assertEquals(NextSamplingStep.SKIP_SAMPLING, awaitingPause.nextSamplingStep);
            assertEquals(MetricSamplingTask.SAMPLING_ERROR_BACKOFF_DURATION, awaitingPause.sleepDuration);
            assertEquals(MetricSamplingTaskState.RUNNING, task.state());
            // Resuming instead of pausing again lets sampling go on.
            task.resumeSampling("resumed instead");
            assertEquals(NextSamplingStep.SAMPLE_NOW, scheduler.takeNextStep(5_500, runNow).nextSamplingStep);
        } finally {
            task.shutdown();
        }
    }

    @Test
    public void waitEndsWhenTheClockPassesItsEndAndShutdownBeforeStartStopsTheLoop() throws Exception {
        MetricSamplingTask task = task(BROKER, 1_000);
        // Every clock read advances 1 ms, so the wait's end comes while its remainder is worked out.
        MockTime time = new MockTime(1);
        // Only the clock is passed; the other constructor arguments are null.
        MetricSamplingTask.SamplingScheduler scheduler = task.new SamplingScheduler(null, null, time, null);
        // The wait should return about 3 ms after the start. The preemptive timeout fails the test
        // if the wait keeps going past five seconds.
        assertEquals(AwakeningReason.SLEEP_DURATION_COMPLETED,
                     assertTimeoutPreemptively(Duration.ofSeconds(5), () -> scheduler.awaitForInterruptOrTimeout(time.hiResClockMs() + 3)));

        // Shutdown comes before start, so the thread must see it and exit instead of looping. join
        // gives it 10 seconds.
        task.shutdown();
        task.start();
        task.join(10_000);
        assertFalse(task.isAlive());
    }

    @Test
    public void failedFetchIsASamplingError() {
        // Metadata comes from the broker, but the fetch goes to a port where nothing listens.
        MetricSamplingTask task = task("127.0.0.1:1", 1_000);
        task.configure();
        try {
            long nowMs = System.currentTimeMillis();
            // Samples window [0, 999] with a deadline 500 ms ahead. The fetch cannot connect, so
            // sample returns false and nothing reaches the aggregators.
            assertFalse(task.samplingScheduler().sample(new MetricsWindow(0, 1_000), nowMs, nowMs + 500));
            assertEquals(Map.of(), replicaSamples.samplesByWindowStartMs());
        } finally {
            task.shutdown();
        }
    }
}
