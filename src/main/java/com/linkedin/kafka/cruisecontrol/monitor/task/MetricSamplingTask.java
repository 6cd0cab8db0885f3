package com.linkedin.kafka.cruisecontrol.monitor.task;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.MetricsWindow;
import com.linkedin.cruisecontrol.monitor.sampling.aggregator.WindowCalculationHelper;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUtils;
import com.linkedin.kafka.cruisecontrol.common.MetadataClient;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityConfigResolver;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.MetricFetcherManager;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.SamplingOptions;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator.KafkaPartitionMetricSampleAggregator;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator.KafkaReplicaMetricSampleAggregator;
import com.yammer.metrics.core.Meter;

import io.confluent.databalancer.metrics.GeneralSBCMetricsRegistry;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.Immutable;

import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.utils.KafkaThread;
import org.apache.kafka.common.utils.Time;

/**
 * The class that manages metric fetcher and periodically trigger the metric sampling process.
 *
 */
public final class MetricSamplingTask extends KafkaThread {
    private static final Logger LOG = LoggerFactory.getLogger(MetricSamplingTask.class);
    private static final String THREAD_NAME = "SBK_MetricSampling";
    public static final String SAMPLING_LOOP_FAILURE_RATE_METRIC_NAME = "metric-sampling-loop-failure-rate";
    public static final String SAMPLING_LOOP_SUCCESS_RATE_METRIC_NAME = "metric-sampling-loop-success-rate";
    public static final String SAMPLING_LOOP_SKIPPED_RATE_METRIC_NAME = "metric-sampling-loop-skipped-rate";
    private final GeneralSBCMetricsRegistry metricRegistry;
    private final Time time;
    private final MetricFetcherManager metricFetcherManager;
    private final MetadataClient metadataClient;
    private long samplingIntervalMs;
    private final AtomicReference<MetricSamplingTaskState> state;
    private volatile boolean awaitingPauseSampling;
    private volatile String reasonOfLatestPauseOrResume;
    /**
     * This is used both as the error backoff and as the wait while a pause is pending.
     */
    public static final Duration SAMPLING_ERROR_BACKOFF_DURATION = Duration.ofMinutes(1L);
    private Meter samplingFetcherFailureRate;
    private Meter samplingFetcherSkippedRate;
    private Meter samplingFetcherSuccessRate;
    private SamplingScheduler samplingScheduler;

    public MetricSamplingTask(KafkaCruiseControlConfig config,
                              KafkaReplicaMetricSampleAggregator replicaMetricSampleAggregator,
                              KafkaPartitionMetricSampleAggregator partitionMetricSampleAggregator,
                              MetadataClient metadataClient,
                              Time time,
                              GeneralSBCMetricsRegistry metricRegistry,
                              BrokerCapacityConfigResolver brokerCapacityConfigResolver) {
        super(THREAD_NAME, false);
        this.metricRegistry = metricRegistry;
        this.time = time;
        this.metadataClient = metadataClient;
        this.metricFetcherManager =
            new MetricFetcherManager(config, replicaMetricSampleAggregator, partitionMetricSampleAggregator,
                                     time, metricRegistry, brokerCapacityConfigResolver, null);
        this.awaitingPauseSampling = false;
        this.reasonOfLatestPauseOrResume = null;

        this.state = new AtomicReference<>(MetricSamplingTaskState.NOT_STARTED);
        // The scheduler exists before the thread starts, so shutdown and handleInvalidation can be
        // called at any time. Its constructor needs samplingIntervalMs.
        this.samplingIntervalMs = config.samplingIntervalWindowMs();
        this.samplingScheduler =
            new SamplingScheduler(metadataClient, metricFetcherManager, time, null);
    }

    /**
     * Returns the current state of the MetricSamplingTask.
     */
    public MetricSamplingTaskState state() {
        return state.get();
    }

    /**
     * The meters must exist before the scheduler loop starts, since every loop outcome marks one
     * of them.
     */
    void configure() {
        metricFetcherManager.start();

        samplingFetcherFailureRate = metricRegistry.newMeter(MetricFetcherManager.class,
            SAMPLING_LOOP_FAILURE_RATE_METRIC_NAME, "metric-sampling-errors", TimeUnit.SECONDS);

        samplingFetcherSuccessRate = metricRegistry.newMeter(MetricFetcherManager.class,
            SAMPLING_LOOP_SUCCESS_RATE_METRIC_NAME, "metric-sampling-runs", TimeUnit.SECONDS);

        samplingFetcherSkippedRate = metricRegistry.newMeter(MetricFetcherManager.class,
            SAMPLING_LOOP_SKIPPED_RATE_METRIC_NAME, "metric-sampling-skips", TimeUnit.SECONDS);

        // Only the first configure passes this check; running the task again throws here. After
        // this point the state moves only between RUNNING, SAMPLING and PAUSED.
        if (!compareAndSetState(MetricSamplingTaskState.NOT_STARTED, MetricSamplingTaskState.RUNNING)) {
            throw new IllegalStateException("Cannot start the task because the metric SamplingScheduler is in " +
                                                String.format("%s state.", state.get()));
        }
    }

    @Override
    public void run() {
        super.run();
        LOG.info("Starting metric sampling task.");
        configure();
        samplingScheduler.run();
    }

    public void handleInvalidation(long invalidationTimeMs) {
        samplingScheduler.handleWindowInvalidation(invalidationTimeMs);
    }

    public void shutdown() {
        LOG.info("Shutting down metric sampling task.");
        // Order matters here. The scheduler's shutdown flag is set and its wait is signalled
        // before the thread is interrupted. An interrupt caught by the sampling loop's error
        // handler then leads to a SHUTDOWN wait result instead of a one-minute backoff.
        samplingScheduler.shutdown();
        KafkaCruiseControlUtils.executeSilently(this, Thread::interrupt);
        KafkaCruiseControlUtils.executeSilently(metricFetcherManager, MetricFetcherManager::shutdown);
        LOG.info("Metric sampling task shutdown completed.");
    }

    /**
     * A repeat pause while already PAUSED is accepted and only replaces the stored reason.
     */
    public synchronized void pauseSampling(String reason) {
        // Both reads happen under this object's lock. Every state change goes through
        // compareAndSetState, which takes the same lock, so no transition slips between them.
        boolean wasPausedAlready = state.get() == MetricSamplingTaskState.PAUSED;
        boolean pausedSuccessfully = compareAndSetState(MetricSamplingTaskState.RUNNING, MetricSamplingTaskState.PAUSED);
        // If the sampling is paused mid-execution, this will not wait for completion.
        if (!(wasPausedAlready || pausedSuccessfully)) {
            // A refused pause (state SAMPLING or NOT_STARTED) leaves this flag set. takeNextStep
            // then skips sampling with the backoff until a later pause or a resume clears it.
            awaitingPauseSampling = true;
            throw new IllegalStateException("Cannot pause the load monitor because it is in " + String.format("%s state.", state.get()));
        }

        if (wasPausedAlready) {
            LOG.info("Pausing the load monitor a second time, the last reason was {} and the latest now is {}.", reasonOfLatestPauseOrResume, reason);
        } else {
            LOG.info("Pausing metrics sampling due to reason {}", reason);
        }

        awaitingPauseSampling = false;
        reasonOfLatestPauseOrResume = reason;
    }

    public synchronized void resumeSampling(String reason) {
        // Resuming while already RUNNING is accepted and only updates the reason. From SAMPLING or
        // NOT_STARTED it throws.
        if (state.get() != MetricSamplingTaskState.RUNNING &&
            !compareAndSetState(MetricSamplingTaskState.PAUSED, MetricSamplingTaskState.RUNNING)) {
            throw new IllegalStateException("Cannot resume the load monitor because it is in "
                                                + String.format("%s state", state.get()));
        }
        awaitingPauseSampling = false;
        reasonOfLatestPauseOrResume = reason;
    }

    public String reasonOfLatestPauseOrResume() {
        return reasonOfLatestPauseOrResume;
    }

    public boolean awaitingPauseSampling() {
        return awaitingPauseSampling;
    }

    /**
     * Every state change in this class goes through here. Holding the task's lock makes the
     * read-then-swap sequences in pauseSampling and resumeSampling atomic with respect to the
     * sampling thread.
     */
    synchronized boolean compareAndSetState(MetricSamplingTaskState expectedState, MetricSamplingTaskState newState) {
        return state.compareAndSet(expectedState, newState);
    }

    SamplingScheduler samplingScheduler() {
        return samplingScheduler;
    }

    /**
     * Transitions are NOT_STARTED to RUNNING in configure, RUNNING to and from SAMPLING around
     * each sample, and RUNNING to and from PAUSED via pauseSampling and resumeSampling.
     */
    public enum MetricSamplingTaskState {

        NOT_STARTED, RUNNING, SAMPLING, PAUSED

    }

    public enum AwakeningReason {

        SLEEP_DURATION_COMPLETED, SHUTDOWN, INVALIDATED,

    }

    public enum ActionPostWait {

        RECOMPUTE_TARGET_WINDOW, SHUTDOWN, SAMPLE_PRE_COMPUTED_WINDOW,

    }

    class SamplingScheduler {
        private final Time time;
        private final MetadataClient metadataClient;
        private final MetricFetcherManager metricFetcherManager;
        private final InterruptedCheck interruptedCheck;
        private volatile boolean shutdownRequested = false;
        private MetricsWindow lastSampledWindow;
        SamplingAwakeCondition samplingAwakeCondition;
        private volatile long baseTimeMs;
        private volatile long resumptionTimestampMs;

        /**
         * The constructor of the sampling scheduler.
         * @param metadataClient The metadata of the Kafka brokers.
         * @param metricFetcherManager The metric fetcher manager.
         * @param time The time object.
         * @param interruptedCheck specifies the way to detect that a shutdown of the
         *                         {@link MetricSamplingTask} has been requested. When null, the scheduler's own
         *                         shutdown request flag is checked.
         */
        SamplingScheduler(MetadataClient metadataClient,
                          MetricFetcherManager metricFetcherManager,
                          Time time,
                          InterruptedCheck interruptedCheck) {
            this.time = time;
            this.metadataClient = metadataClient;
            this.metricFetcherManager = metricFetcherManager;
            // This reads the outer samplingIntervalMs, so the scheduler must be created after
            // it is set. Otherwise computeTargetWindow sees mismatched sizes.
            this.lastSampledWindow = MetricsWindow.empty(samplingIntervalMs);

            if (interruptedCheck == null) {
                // The default check reads the flag under the scheduler lock, the same lock
                // shutdown holds while setting it.
                this.interruptedCheck = () -> {
                    boolean shutdownRequested;
                    synchronized (SamplingScheduler.this) {
                        shutdownRequested = this.shutdownRequested;
                    }
                    return shutdownRequested;
                };
            } else {
                this.interruptedCheck = interruptedCheck;
            }

            this.samplingAwakeCondition = new SamplingAwakeCondition();
        }

        public void run() {
            // The loop runs until the interrupted check reports a shutdown; SHUTDOWN results from
            // a wait also end it early.
            while (!interruptedCheck.isInterrupted()) {
                ActionPostWait nextStep;
                try {
                    long nowMs = time.milliseconds();
                    // nowMs and deadlineMs are taken before any sleep. So the sampling deadline
                    // counts from the start of this iteration, including time spent in a
                    // SAMPLE_AFTER wait.
                    long deadlineMs = nowMs + samplingIntervalMs;

                    // 0 - compute our current window
                    SamplingStep currentStep = takeNextStep(nowMs, computeTargetWindow(nowMs, samplingIntervalMs, lastSampledWindow));

                    if (currentStep.nextSamplingStep == NextSamplingStep.SKIP_SAMPLING) {
                        // if there was an error earlier, apply backoff or if we're paused, wait
                        nextStep = waitForDuration(currentStep.sleepDuration.toMillis());
                        if (nextStep == ActionPostWait.SHUTDOWN) {
                            LOG.info("Shutting down sampling scheduler.");
                            return;
                        }
                        // This counts every skipped iteration, whether caused by a pending pause,
                        // a refused state transition or an unknown instruction.
                        samplingFetcherSkippedRate.mark();

                        continue;

                    } else if (currentStep.nextSamplingStep == NextSamplingStep.SAMPLE_AFTER) {
                        // The currentStep is indicating we're going to take a snooze until its targetWindow's end.
                        nextStep = waitForDuration(currentStep.sleepDuration.toMillis());
                        switch (nextStep) {
                            case RECOMPUTE_TARGET_WINDOW:
                                // recompute targetWindow at the top of the loop
                                continue;
                            case SAMPLE_PRE_COMPUTED_WINDOW:
                                // fall out of this branch and perform sampling
                                break;
                            case SHUTDOWN:
                                LOG.info("Shutting down sampling scheduler.");
                                return;
                            default:
                                break;
                        }
                    } else if (currentStep.nextSamplingStep != NextSamplingStep.SAMPLE_NOW) {
                        LOG.error("Unknown next sampling step {}. Skipping the current sampling interval.", currentStep.nextSamplingStep);
                        nextStep = waitForDuration(SAMPLING_ERROR_BACKOFF_DURATION.toMillis());
                        if (nextStep == ActionPostWait.SHUTDOWN) {
                            LOG.info("Shutting down sampling scheduler.");
                            return;
                        }
                        continue;
                    }
                    LOG.info("Beginning to sample {}", currentStep.targetWindow);
                    boolean successfullySampled = sample(currentStep.targetWindow, nowMs, deadlineMs);
                    LOG.debug("Finished sampling {}", currentStep.targetWindow);
                    if (successfullySampled) {
                        // lastSampledWindow advances only on success. After a failed window, the
                        // next computation still compares against the older sampled window.
                        lastSampledWindow = currentStep.targetWindow;
                        samplingFetcherSuccessRate.mark();
                    }
                } catch (Throwable e) {
                    LOG.error("Unexpected exception caught during metric sampling", e);
                    samplingFetcherFailureRate.mark();
                    // An interrupt from shutdown arrives here as a RuntimeException wrapping
                    // InterruptedException. Because shutdownRequested is set before the interrupt,
                    // this wait returns SHUTDOWN at once.
                    nextStep = waitForDuration(SAMPLING_ERROR_BACKOFF_DURATION.toMillis());
                    if (nextStep == ActionPostWait.SHUTDOWN) {
                        LOG.info("Shutting down sampling scheduler.");
                        return;
                    }
                } finally {
                    // This runs on every iteration, including continue and return paths. A
                    // SAMPLING state set by takeNextStep or waitForDuration therefore falls back
                    // to RUNNING before the next window is computed. pauseSampling can only
                    // succeed from RUNNING.
                    compareAndSetState(MetricSamplingTaskState.SAMPLING, MetricSamplingTaskState.RUNNING);
                }
            }
        }

        /**
         * Waits for timeoutDurationMs milliseconds or until interrupted, paused or stopped, whichever happens
         * first.
         * @param timeoutDurationMs the timeout duration (in milliseconds)
         * @return an ActionPostWait signal indicating the next action to take
         */
        private ActionPostWait waitForDuration(long timeoutDurationMs) {
            try {
                // Check if shutdown was requested before starting to wait.
                if (shutdownRequested) {
                    return ActionPostWait.SHUTDOWN;
                }

                // This is wall-clock time, on the same scale as resumptionTimestampMs and the
                // window boundaries.
                long currentTimeMs = time.milliseconds();

                // if the resumption time falls within the wait, recompute the target window instead of waiting
                if (currentTimeMs < resumptionTimestampMs &&  // if we haven't surpassed the resumption time
                    resumptionTimestampMs < currentTimeMs + timeoutDurationMs) {
                    return ActionPostWait.RECOMPUTE_TARGET_WINDOW;
                }

                // The sleep end is measured on hiResClockMs, which Kafka's Time derives from
                // nanoseconds. It must not be mixed with the wall-clock window times.
                long nowMs = time.hiResClockMs();
                AwakeningReason awakeningReason = awaitForInterruptOrTimeout(nowMs + timeoutDurationMs);
                ActionPostWait nextStep;
                switch (awakeningReason) {
                    case SLEEP_DURATION_COMPLETED:
                        LOG.trace("Awakened task due to timeout : {}", timeoutDurationMs);
                        // If we have resumed sampling, we can just proceed with sampling directly, skipping a sampling
                        // window re-computation step until the sleep duration is over. a resumption is irrelevant if
                        // the load monitor has a state other than paused, but we handle that within the sampling step.
                        synchronized (this) {
                            // pauseSampling sends no signal, so a pause made during the sleep is
                            // only noticed here. Sampling goes ahead only when not paused and past
                            // any resumption point.
                            if (state.get() != MetricSamplingTaskState.PAUSED && time.milliseconds() >= resumptionTimestampMs) {
                                // a. update state to SAMPLING
                                compareAndSetState(MetricSamplingTaskState.RUNNING, MetricSamplingTaskState.SAMPLING);
                                // b. proceed to sample the pre-computed window
                                nextStep = ActionPostWait.SAMPLE_PRE_COMPUTED_WINDOW;
                            } else {
                                // resume the loop and compute the target sampling window again
                                return ActionPostWait.RECOMPUTE_TARGET_WINDOW;
                            }
                        }
                        break;
                    case SHUTDOWN:
                        LOG.info("Received shutdown request while sleeping.");
                        return ActionPostWait.SHUTDOWN;
                    case INVALIDATED:
                        LOG.debug("Invalidation happened during sleep.");
                        return ActionPostWait.RECOMPUTE_TARGET_WINDOW;
                    default:
                        throw new IllegalStateException("Unexpected signal found during sleep.");
                }
                return nextStep;
            } catch (InterruptedException e) {
                // If the sampling task is interrupted, simply die.
                throw new RuntimeException(e);
            }
        }

        /**
         * Attempt to wait until an interrupt or timeout is reached while waiting on {@link #samplingAwakeCondition}.
         * @param waitPeriodEndMs the time instant when the wait should be completed at the latest
         * @return the reason that the Sampling condition advised us in returning from the wait.
         */
        AwakeningReason awaitForInterruptOrTimeout(long waitPeriodEndMs) throws InterruptedException {
            long sleepDuration = waitPeriodEndMs - time.hiResClockMs();
            LOG.debug("SamplingScheduler is going to sleep : {}({}) ", KafkaCruiseControlUtils.toTimeString(sleepDuration), sleepDuration);
            synchronized (samplingAwakeCondition) {
                long remainingWaitDuration = waitPeriodEndMs - time.hiResClockMs();
                while (remainingWaitDuration > 0) {
                    // The argument is the remaining duration in milliseconds, which await hands to
                    // Object.wait. It is the remainder checked above, so it is always positive. An
                    // early return without a signal gives a null reason, so the loop keeps waiting
                    // on the recomputed remainder.
                    AwakeningReason awakeningReason = samplingAwakeCondition.await(remainingWaitDuration);
                    remainingWaitDuration = waitPeriodEndMs - time.hiResClockMs();
                    if (awakeningReason != null) {
                        return awakeningReason;
                    }
                }
            }
            return AwakeningReason.SLEEP_DURATION_COMPLETED;
        }

        /**
         * Signals the SamplingScheduler that metrics were invalidated at {@code invalidationTimeMs}. Sampling resumes
         * after the end of the window containing {@code invalidationTimeMs}.
         *
         * @param invalidationTimeMs the time when an entity or broker needed invalidation
         */
        public synchronized void handleWindowInvalidation(long invalidationTimeMs) {
            // Both fields are written under the scheduler lock, which computeTargetWindow also
            // holds, so it never sees one field updated without the other. The signal is sent
            // after both writes, so the woken loop recomputes with the new values.
            resumptionTimestampMs = WindowCalculationHelper.currentWindow(invalidationTimeMs, samplingIntervalMs, invalidationTimeMs).endMsInclusive();
            baseTimeMs = invalidationTimeMs;

            samplingAwakeCondition.signal(AwakeningReason.INVALIDATED);
        }

        boolean sample(MetricsWindow targetWindow, long nowMs, long deadlineMs) {
            // Non-negative sampling interval, used for logging a timeout.
            long deadlineIntervalMs = Math.max(0, deadlineMs - nowMs);
            long startMs = targetWindow.startMs();
            long endMs = targetWindow.endMsInclusive();

            while (true) {
                // Metadata is refreshed on each attempt, so a retry samples against the current
                // cluster.
                Cluster cluster = metadataClient.maybeRefreshMetadata().cluster();
                SamplingOptions samplingOptions = new SamplingOptions(startMs, endMs, cluster);
                // The timeout shrinks on each retry because nowMs advances below. Retries follow
                // one another with no pause until a fetch succeeds or the deadline passes.
                boolean hasSamplingError = metricFetcherManager.fetchSamples(samplingOptions, deadlineMs - nowMs);

                nowMs = time.milliseconds();
                boolean isTimeUp = nowMs > deadlineMs;

                // If there is sampling error, we retry the same sampling until time is up.
                if (!hasSamplingError) {
                    LOG.info("Successfully finished metric sampling for time period {} to {} ({} to {}).",
                             KafkaCruiseControlUtils.toTimeString(startMs), KafkaCruiseControlUtils.toTimeString(endMs),
                             startMs, endMs);
                    return true;
                } else if (isTimeUp) {
                    // Give up sampling for the current window
                    LOG.warn("Sampling did not finish in {} ms, skipping this sampling interval of window {}.",
                             deadlineIntervalMs, targetWindow);
                    return false;
                } else {
                    LOG.info("Retrying sampling interval of window {}", targetWindow);
                }
            }
        }

        SamplingStep takeNextStep(long nowMs, WindowSamplingInstruction windowInstruction) {
            // A pending pause outranks any window instruction. Sampling is skipped in one-minute
            // steps until a pauseSampling or resumeSampling call succeeds and clears the flag.
            if (awaitingPauseSampling()) {
                String reason = reasonOfLatestPauseOrResume() == null ? "<unknown reason>" : reasonOfLatestPauseOrResume();
                LOG.info("The {} is awaiting pausation (reason given: {}). Sleeping for {}...", SamplingScheduler.class.getSimpleName(),
                         reason, SAMPLING_ERROR_BACKOFF_DURATION);
                return new SamplingStep(NextSamplingStep.SKIP_SAMPLING, windowInstruction, SAMPLING_ERROR_BACKOFF_DURATION);
            }
            else if (windowInstruction.samplingInstruction == NextWindowStep.SLEEP_UNTIL) {
                // The sleep is clamped to zero, so a resume time already in the past gives an
                // immediate wake instead of a negative wait.
                long sleepIntervalMs = Math.max(windowInstruction.timeMs - nowMs, 0);
                LOG.info("Sleeping the SamplingScheduler until {} (for {}ms) as instructed due to reason {}",
                         KafkaCruiseControlUtils.toTimeString(windowInstruction.timeMs), sleepIntervalMs, windowInstruction.reason);
                return new SamplingStep(NextSamplingStep.SAMPLE_AFTER, windowInstruction, Duration.ofMillis(sleepIntervalMs));
            }
            else if (windowInstruction.samplingInstruction != NextWindowStep.RUN_NOW) {
                // This code branch should never be reached
                LOG.warn("Computed an unknown next step {} in the sampling task. Skipping it and sleeping for the backoff duration {}.",
                         windowInstruction.samplingInstruction, SAMPLING_ERROR_BACKOFF_DURATION);
                return new SamplingStep(NextSamplingStep.SKIP_SAMPLING, windowInstruction, SAMPLING_ERROR_BACKOFF_DURATION);
            }

            // Attempt to mark it in sampling
            boolean transitionedToSampling = compareAndSetState(MetricSamplingTaskState.RUNNING, MetricSamplingTaskState.SAMPLING);
            if (!transitionedToSampling) {
                // For RUN_NOW the target is the previous window, so its next window is the current
                // one. The sleep therefore lasts until the current window ends.
                long resumeTimeMs = windowInstruction.targetWindow.nextWindow().endMsInclusive();
                long sleepIntervalMs = Math.max(resumeTimeMs - nowMs, 0);
                LOG.info("Could not transition the SamplingScheduler to state {}. Current state is {}. "
                             + "Sleeping until we'd be ready for the next sampling interval {} (for {}ms)...",
                         MetricSamplingTaskState.SAMPLING, state(), KafkaCruiseControlUtils.toTimeString(windowInstruction.timeMs),
                         sleepIntervalMs);
                return new SamplingStep(NextSamplingStep.SKIP_SAMPLING, windowInstruction, Duration.ofMillis(sleepIntervalMs));
            }

            return new SamplingStep(NextSamplingStep.SAMPLE_NOW, windowInstruction, Duration.ZERO);
        }

        /**
         * Compute the time range to sample for the next sampling attempt. The sampling logic will try to sample one
         * completed window at a time. The target window is based on the last completed window that is ready for
         * sampling.
         *
         * @param nowMs the current timestamp.
         * @param windowMs the sampling interval to use.
         * @param lastSampledWindow the last sampled window (inclusive)
         * @return a WindowSamplingInstruction holding the target window and what should be done: either RUN_NOW to
         *         sample the previous window, or SLEEP_UNTIL when that window was already sampled or an invalidation
         *         requires waiting until the end of the current window.
         */
        synchronized WindowSamplingInstruction computeTargetWindow(long nowMs, long windowMs,
                                                                   MetricsWindow lastSampledWindow) {
            // The two sizes match only because both come from samplingIntervalMs. That value must
            // stay fixed once the scheduler exists.
            if (windowMs != lastSampledWindow.sizeMs()) {
                throw new IllegalArgumentException(String.format("Inconsistent window sizes - lastSampledWindow: %s, windowMs: %d",
                                                                 lastSampledWindow, windowMs));
            }

            // Math.max(resumptionTimestampMs, nowMs) is the reference time point in the algorithm below.
            long normalizedTargetWindowTimestamp = Math.max(resumptionTimestampMs, nowMs);

            // baseTimeMs is the last invalidation time, or 0 before any invalidation. Window
            // boundaries follow it from then on.
            MetricsWindow currentWindow = WindowCalculationHelper.currentWindow(normalizedTargetWindowTimestamp, windowMs, baseTimeMs);

            if (currentWindow.endMsInclusive() <= lastSampledWindow.endMsInclusive()) {
                MetricsWindow nextTargetWindow = lastSampledWindow.nextWindow();
                long sleepResumeTime = nextTargetWindow.endMsInclusive();
                String msg = String.format("The SamplingScheduler's current window is either behind or exactly at what it has already sampled. The "
                                           + "SamplingScheduler should sleep until the window after the last sampled window passes. "
                                           + "(currentWindow: %s, last sampled window: %s, target window after that: %s)",
                                           currentWindow.toConciseString(), lastSampledWindow.toConciseString(), nextTargetWindow.toConciseString());
                LOG.warn("Tried to sample a window that we've already sampled. This is unexpected - might it be due to clock skew? "
                             + "Sleeping until the end of the next window we haven't sampled...  "
                             + "(nowMs: {}({}), normalizedTargetWindowTimestamp:{}({}) "
                             + "currentWindow: {}, lastSampledWindow: {}), next window: {}",
                             nowMs, KafkaCruiseControlUtils.toTimeString(nowMs), normalizedTargetWindowTimestamp,
                             KafkaCruiseControlUtils.toTimeString(normalizedTargetWindowTimestamp),
                             currentWindow, lastSampledWindow, nextTargetWindow);
                return new WindowSamplingInstruction(NextWindowStep.SLEEP_UNTIL, nextTargetWindow, sleepResumeTime, msg);
            }

            // Only the most recently completed window is ever chosen. Say the current window is
            // W3, so lastWindow is W2. If W2 was sampled, the loop sleeps until W3 ends. If W1 was
            // sampled, W2 is sampled now. If only W0 was sampled, W1 is never sampled and W2 is
            // taken directly.
            MetricsWindow lastWindow = currentWindow.previousWindow();
            MetricsWindow nextTargetWindow = currentWindow;  // again, just to differentiate lastWindow from currentWindow in sleep intervals
            long sampleResumeMs = nextTargetWindow.endMsInclusive();

            // An equal end means the previous window is already sampled, so nothing is eligible
            // until the current window completes.
            if (lastWindow.endMsInclusive() == lastSampledWindow.endMsInclusive()) {
                return new WindowSamplingInstruction(NextWindowStep.SLEEP_UNTIL, nextTargetWindow, sampleResumeMs,
                                                     String.format("The last eligible window for sampling was already sampled. "
                                                                       + "Sleeping until the end of the current window...  "
                                                                       + "(lastSampledWindow: %s, currentWindow: %s)",
                                                                   lastSampledWindow.toConciseString(), currentWindow.toConciseString()));
            } else if (lastWindow.endMsInclusive() < lastSampledWindow.endMsInclusive()) {
                String msg = String.format("The previous window is older than the last sampled window. "
                                               + "This code path should be impossible to enter and therefore indicates a bug, since we already checked"
                                               + " the current window against the last sampled-at window. Sleeping until the end of the current window..."
                                               + "  (lastWindow: %s, lastSampledWindow: %s, currentWindow: %s)",
                                           lastWindow.toConciseString(), lastSampledWindow.toConciseString(), currentWindow.toConciseString());
                LOG.warn(msg);
                return new WindowSamplingInstruction(NextWindowStep.SLEEP_UNTIL, nextTargetWindow, sampleResumeMs, msg);
            }

            // RUN_NOW is withheld until wall-clock time passes resumptionTimestampMs. Until then
            // the loop sleeps to the end of the window containing that point.
            if (nowMs < resumptionTimestampMs) {
                return new WindowSamplingInstruction(NextWindowStep.SLEEP_UNTIL, nextTargetWindow, sampleResumeMs,
                                                     String.format("There has been an invalidation of metrics. Sleeping until the end of the "
                                                                       + "end of the current window...  (lastWindow: %s, currentWindow: %s, "
                                                                       + "lastSampledWindow: %s, nowMs: %d (%s) normalizedTargetWindowTimestamp: "
                                                                       + "%d (%s))",
                                                                   lastWindow, currentWindow, lastSampledWindow, nowMs,
                                                                   KafkaCruiseControlUtils.toTimeString(nowMs), normalizedTargetWindowTimestamp,
                                                                   KafkaCruiseControlUtils.toTimeString(normalizedTargetWindowTimestamp)));
            }

            return new WindowSamplingInstruction(NextWindowStep.RUN_NOW, lastWindow, sampleResumeMs,
                                                 String.format("The last window is eligible for sampling. Sampling now and resuming at the end "
                                                                   + "of the current window...  (lastWindow: %s, currentWindow: %s, nowMs: %d (%s) "
                                                                   + "normalizedTargetWindowTimestamp: %d (%s))", lastWindow, currentWindow, nowMs,
                                                               KafkaCruiseControlUtils.toTimeString(nowMs), normalizedTargetWindowTimestamp,
                                                               KafkaCruiseControlUtils.toTimeString(normalizedTargetWindowTimestamp)));
        }

        /**
         * The flag is set before the signal, so a loop that misses the signal still stops at its
         * next check.
         */
        public synchronized void shutdown() {
            shutdownRequested = true;
            samplingAwakeCondition.signal(AwakeningReason.SHUTDOWN);
        }

        // getter method
        long resumptionTimestampMs() {
            return resumptionTimestampMs;
        }

        // setter method
        void resumptionTimestampMs(long resumptionTimestampMs) {
            // No signal is sent, so a sleeping loop sees it only after it next wakes.
            this.resumptionTimestampMs = resumptionTimestampMs;
        }

        void baseTimestamp(long invalidationTimestamp) {
            baseTimeMs = invalidationTimestamp;
        }
    }

    public enum NextWindowStep {
        // a target window exists, so now we should go to sleep
        SLEEP_UNTIL,
        RUN_NOW // a target window exists, so we should immediately sample it.
    }

    public enum NextSamplingStep {
        SAMPLE_AFTER, SKIP_SAMPLING, SAMPLE_NOW
    }

    /**
     * Sampling Awake Condition with ability to provide a reason why the WaitForInterruptOrTimeout was ended prematurely.
     */
    static class SamplingAwakeCondition {
        AwakeningReason awakeningReason;

        synchronized void signal(AwakeningReason reason) {
            awakeningReason = reason;
            // notify wakes a single waiter; the scheduler's sampling loop is the thread that waits
            // on this object.
            this.notify();
        }

        synchronized AwakeningReason await(long waitDurationMs) throws InterruptedException {
            // Clearing the reason first means a signal sent while no thread waits is lost.
            // Shutdown is still detected through shutdownRequested.
            awakeningReason = null;
            this.wait(waitDurationMs);
            return awakeningReason;
        }
    }

    /**
     * Represents the result of the sampling step which is going to determine the next step taken by the SamplingTask.
     */
    public class SamplingStep {
        /**
         * The duration to wait to start sampling, indicating how long the SamplingTask must go to sleep before
         * sampling the targetWindow
         */
        public final Duration sleepDuration;

        /**
         * The enum indicating what the next step of the SamplingTask should do - should it skip, or sleep, or
         * should it directly take a sample of the metrics in time window {@link SamplingStep#targetWindow}?
         */
        public final NextSamplingStep nextSamplingStep;

        /**
         * The targetWindow that needs to be sampled.
         */
        public final MetricsWindow targetWindow;

        /**
         * Only the target window is kept from the instruction; its timeMs and reason are not
         * carried over.
         */
        public SamplingStep(NextSamplingStep nextSamplingStep, WindowSamplingInstruction wis, Duration sleepDuration) {
            this.targetWindow = wis.targetWindow;
            this.nextSamplingStep = nextSamplingStep;
            this.sleepDuration = sleepDuration;
        }

        @Override
        public String toString() {
            return "SamplingStep{"
                + "sleepDuration=" + sleepDuration
                + ", nextSamplingStep=" + nextSamplingStep
                + ", targetWindow=" + targetWindow
                + '}';
        }
    }

    /**
     * An immutable object which stores the targetWindow for a sampling task, as well as the instructions from computeTargetWindow
     */
    @Immutable
    public static class WindowSamplingInstruction {
        public final NextWindowStep samplingInstruction;
        public final MetricsWindow targetWindow;
        /**
         * This is the wall-clock time to sleep until. For RUN_NOW it is the end of the current
         * window, while targetWindow is the previous one.
         */
        public final long timeMs;
        public final String reason;

        public WindowSamplingInstruction(NextWindowStep samplingInstruction, MetricsWindow targetWindow, long timeMs, String reason) {
            this.samplingInstruction = samplingInstruction;
            this.timeMs = timeMs;
            this.targetWindow = targetWindow;
            this.reason = reason;
        }
    }

    interface InterruptedCheck {
        boolean isInterrupted();
    }
}
