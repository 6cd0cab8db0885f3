package io.confluent.logevents.connect;

import io.confluent.crn.ConfluentResourceName;
import io.confluent.crn.CrnSyntaxException;
import io.confluent.shaded.com.google.common.base.Throwables;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;

/**
 * Utility methods for logging connect events in cloud environment
 */
public class LogEvents {

    private static final String CONNECTOR_SOURCE_NAME = "connector";

    private static final String KAFKA_SOURCE_NAME = "kafka";

    private static final String ENVIRONMENT_SOURCE_NAME = "environment";

    private static final Logger log = LoggerFactory.getLogger(LogEvents.class);

    private static final String CCLOUD_METADATA_KAFKA_CLUSTER_ID = "ccloud.metadata.kafka.cluster.id";

    private static final String CCLOUD_METADATA_ENVIRONMENT_ID = "ccloud.metadata.environment.id";

    /**
     * 100 * 1024 = 102400 chars, applied separately to the message and to the root cause.
     */
    private static final int LOG_EVENT_MESSAGE_LENGTH_LIMIT = 100 * 1024;

    /**
     * This method logs an event corresponding to a Connector entering the FAILED state.
     * This should only be called when a connector transitions from a non-FAILED to FAILED state.
     *
     * @param logEventsEmitterSupplier Supplier for the LogEventsEmitter implementation used to send log events,
     * should not be null.
     * @param connectorConfig Connector config, should not be null.
     * @param connectorId Connector name, should not be empty or null.
     * @param cause Exception leading to connector being in FAILED state, should not be null.
     * @param logEventStateOptional An optional {@link LogEventState} object for de-duplicating log events.
     *
     */
    public static void connectorFailedEvent(Supplier<LogEventsEmitter> logEventsEmitterSupplier,
        Map<String, String> connectorConfig, String connectorId, Throwable cause,
        Optional<LogEventState> logEventStateOptional) {

        validateArguments(logEventsEmitterSupplier, connectorId, cause, connectorConfig);

        // An empty Optional always emits. With a state present, a false from logFailureEvent marks
        // the event as a duplicate, so nothing reaches the emitter. Arguments are still validated
        // first.
        if (logEventStateOptional.isPresent() && !logEventStateOptional.get().logFailureEvent(cause)) {
            log.trace("Skipping emission of duplicate Connector failure log event for connector: {}", connectorId);
            return;
        }

        emitLogEntry(logEventsEmitterSupplier, connectorId, connectorConfig, cause, EventType.CONNECTOR_FAILED, connectorId);
    }

    /**
     * This method logs an event corresponding to a Connector Task entering the FAILED state.
     * This should only be called when a connector task transitions from a non-FAILED to FAILED state.
     *
     * @param logEventsEmitterSupplier Supplier for the LogEventsEmitter implementation used to send log events,
     * should not be null.
     * @param connectorConfig Connector config, should not be null.
     * @param connectorId Connector name, should not be empty or null.
     * @param taskId Task id, should not be null.
     * @param cause Exception leading to task being in FAILED state, should not be null.
     * @param logEventStateOptional An optional {@link LogEventState} object for de-duplicating log events.
     *
     */
    public static void connectorTaskFailedEvent(Supplier<LogEventsEmitter> logEventsEmitterSupplier,
        Map<String, String> connectorConfig, String connectorId, String taskId, Throwable cause,
        Optional<LogEventState> logEventStateOptional) {

        validateArguments(logEventsEmitterSupplier, connectorId, cause, connectorConfig);
        Objects.requireNonNull(taskId, "taskId");


        if (logEventStateOptional.isPresent() && !logEventStateOptional.get().logFailureEvent(cause)) {
            log.trace("Skipping emission of Connector Task failure log event for task: {}",
                    connectorId + "-" + taskId);
            return;
        }

        // Subject joins both ids with a dash, e.g. connector "orders" and task "2" give
        // "orders-2". A connector event uses the bare connectorId.
        emitLogEntry(logEventsEmitterSupplier, connectorId, connectorConfig, cause, EventType.TASK_FAILED, connectorId + "-" + taskId);
    }

    public static LogEventState createLogEventState(Function<Map.Entry<String, LogEventState>, LogEventState> createLogEventStateIfAbsent, String id, long logFailureEventResetTime) {
        // A new LogEventState is built on every call. The function decides whether that instance
        // or an existing one is returned.
        Map.Entry<String, LogEventState> logEventStateEntry = Utils.mkEntry(id, new LogEventState(id, logFailureEventResetTime, Time.SYSTEM));
        return createLogEventStateIfAbsent.apply(logEventStateEntry);
    }

    private static void validateArguments(Supplier<LogEventsEmitter> logEventsEmitterSupplier, String connectorId, Throwable cause, Map<String, String> connectorConfig) {
        Objects.requireNonNull(logEventsEmitterSupplier, "logEventsEmitterSupplier");
        Objects.requireNonNull(cause, "cause");
        Objects.requireNonNull(connectorId, "connectorId should not be null or empty");
        Objects.requireNonNull(connectorConfig, "connectorConfig should not be null");
    }

    private static void emitLogEntry(Supplier<LogEventsEmitter> logEventsEmitterSupplier,
        String connectorId, Map<String, String> connectorConfig, Throwable cause, EventType eventType, String subject) {
        ConnectLogEntry connectLogEntry = constructLogEntry(connectorId, eventType, cause);
        // Only CrnSyntaxException is caught, and the entry is then logged instead of emitted.
        // Anything thrown by the supplier or by emit reaches the caller.
        try {
            logEventsEmitterSupplier.get()
                    .emit(connectLogEntry, subject, sourceCRN(connectorId, connectorConfig), eventType.toString());
        } catch (CrnSyntaxException e) {
            log.error("Unable to create CRN for source: {}. Skipping Connect Log Event {}", connectorId, connectLogEntry);
        }
    }

    private static ConnectLogEntry constructLogEntry(String connectorId, EventType eventType, Throwable cause) {
        ConnectLogEntry.Builder logEntryBuilder = ConnectLogEntry.newBuilder();

        Summary.Builder summaryBuilder = Summary.newBuilder();
        // Only the two failure types fill a ConnectorErrorSummary. Every other type leaves the
        // summary empty.
        switch (eventType) {
            case CONNECTOR_FAILED:
            case TASK_FAILED:
                Summary.ConnectorErrorSummary.Builder connectorErrorSummaryBuilder = Summary.ConnectorErrorSummary.newBuilder();
                // A null message leaves the field unset rather than setting an empty string.
                if (cause.getMessage() != null) {
                    connectorErrorSummaryBuilder.setMessage(truncateMessageToLimit(cause.getMessage()));
                }
                try {
                    // Guava's getRootCause throws IllegalArgumentException when the cause chain
                    // loops. Catching it keeps the top-level message already set and only drops
                    // the root cause. When cause has no cause, the root cause is cause itself, so
                    // both fields carry the same text.
                    Throwable rootCause = Throwables.getRootCause(cause);
                    if (rootCause.getMessage() != null) {
                        connectorErrorSummaryBuilder.setRootCause(truncateMessageToLimit(rootCause.getMessage()));
                    }
                } catch (IllegalArgumentException e) {
                    log.warn("Exception loop found, not setting root cause in connect log entry.", e);
                }
                summaryBuilder.setConnectorErrorSummary(connectorErrorSummaryBuilder);
                break;
        }
        // The level comes from the event type, so both failure events are logged at ERROR.
        logEntryBuilder.setLevel(eventType.level().toString()).setSummary(summaryBuilder).setContext(Context.newBuilder()
                .setConnectorId(connectorId));

        return logEntryBuilder.build();

    }

    private static String truncateMessageToLimit(String message) {
        if (message.length() > LOG_EVENT_MESSAGE_LENGTH_LIMIT) {
            // Truncates by UTF-16 char count, so a 150000-char message keeps its first 102400
            // chars.
            return message.substring(0, LOG_EVENT_MESSAGE_LENGTH_LIMIT);
        }
        return message;
    }

    private static String sourceCRN(String connectorId, Map<String, String> connectorConfig) throws CrnSyntaxException {
        // Elements are added in a fixed order: environment, kafka, connector. A missing metadata
        // key simply drops that element, so the connector element is always present.
        ConfluentResourceName.Builder crnBuilder = ConfluentResourceName.newBuilder().setAuthority("confluent.cloud");
        if (connectorConfig != null && connectorConfig.containsKey(CCLOUD_METADATA_ENVIRONMENT_ID)) {
            crnBuilder = crnBuilder.addElement(ENVIRONMENT_SOURCE_NAME, connectorConfig.get(CCLOUD_METADATA_ENVIRONMENT_ID));
        }
        if (connectorConfig != null && connectorConfig.containsKey(CCLOUD_METADATA_KAFKA_CLUSTER_ID)) {
            crnBuilder = crnBuilder.addElement(KAFKA_SOURCE_NAME, connectorConfig.get(CCLOUD_METADATA_KAFKA_CLUSTER_ID));
        }
        crnBuilder = crnBuilder.addElement(CONNECTOR_SOURCE_NAME, connectorId);
        return crnBuilder.build().toString();
    }

    enum EventType {
        CONNECTOR_STARTED("ConnectorStarted", Level.INFO),
        CONNECTOR_PAUSED("ConnectorPaused", Level.INFO),
        CONNECTOR_RESUMED("ConnectorResumed", Level.INFO),
        CONNECTOR_FAILED("ConnectorFailed", Level.ERROR),
        CONNECTOR_SHUTDOWN("ConnectorShutdown", Level.INFO),
        CONNECTOR_DELETED("ConnectorDeleted", Level.INFO),
        TASK_FAILED("TaskFailed", Level.ERROR);

        enum Level {
            ERROR, INFO
        }

        private static final String NAMESPACE_PREFIX = "io.confluent.logevents.connect.";
        private final String canonicalType;
        private final Level level;

        EventType(String canonicalType, Level level) {
            // toString returns the prefixed name, e.g.
            // "io.confluent.logevents.connect.TaskFailed", which is passed to emit as the event
            // type.
            this.canonicalType = NAMESPACE_PREFIX + canonicalType;
            this.level = level;
        }

        public String toString() {
            return this.canonicalType;
        }

        public Level level() {
            return level;
        }
    }
}
