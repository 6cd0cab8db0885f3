/*
 * Decides for one connector or task whether a failure should be emitted or dropped as a repeat. It
 * compares each failure with the last one emitted, using the injected clock. The method is
 * synchronized, so concurrent failures see one consistent last failure.
 */
package io.confluent.logevents.connect;

import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.Objects;

import org.apache.kafka.common.utils.Time;

/**
 * Remembers the last failure emitted for a connector or task, to skip its duplicates.
 */
public class LogEventState {

    private static final Logger log = LoggerFactory.getLogger(LogEventState.class);

    private final String id;

    private final long logFailureEventResetTime;

    private final Time time;

    /**
     * Together with the two fields below, this describes the last failure emitted. It stays null
     * until the first one, so the first failure never matches and is always emitted.
     */
    private Class<?> lastFailureClass;

    private String lastFailureMessage;

    private long lastFailureEmittedMs;

    /**
     * @param id the connector or task id.
     * @param logFailureEventResetTime how long, in milliseconds, the same failure counts as a duplicate.
     * @param time the clock.
     */
    public LogEventState(String id, long logFailureEventResetTime, Time time) {
        this.id = id;
        this.logFailureEventResetTime = logFailureEventResetTime;
        this.time = time;
    }

    /**
     * Returns true and remembers the failure when it is to be emitted; false for a duplicate: the same
     * exception class and message as the last failure emitted, less than logFailureEventResetTime ago.
     */
    public synchronized boolean logFailureEvent(Throwable cause) {
        long nowMs = time.milliseconds();
        // Classes are compared by identity, so a subclass counts as different. Messages are
        // compared with Objects.equals, so two null messages match. With a reset time of 300, a
        // failure emitted at 1000 is skipped if it repeats at 1200, and emitted again at 1300.
        if (cause.getClass() == lastFailureClass && Objects.equals(cause.getMessage(), lastFailureMessage)
            && nowMs - lastFailureEmittedMs < logFailureEventResetTime) {
            log.debug("Failure of {} repeats the one emitted at {}.", id, lastFailureEmittedMs);
            return false;
        }
        // A skipped repeat does not refresh the emitted time. A failure that keeps repeating is
        // therefore emitted again once per reset period.
        lastFailureClass = cause.getClass();
        lastFailureMessage = cause.getMessage();
        lastFailureEmittedMs = nowMs;
        return true;
    }
}
