/*
 * Checks the failure log events built for connectors and tasks, through a recording emitter that
 * appends each emit call to a list. The tests cover the entry's level, message, root cause and
 * context, the subject, source and type strings, and skipping of duplicates through a shared
 * LogEventState. They also cover cutting of long messages, cause loops, and how the source depends
 * on the config and the connector name.
 */
package io.confluent.logevents.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

public class LogEventsTest {

    /**
     * The environment and cluster ids that end up in each event's source.
     */
    private static final Map<String, String> CONFIG = Map.of(
        "ccloud.metadata.environment.id", "env-1",
        "ccloud.metadata.kafka.cluster.id", "lkc-1");

    private record Emitted(ConnectLogEntry entry, String subject, String source, String type) {
    }

    private final List<Emitted> emitted = new ArrayList<>();

    /**
     * Every get returns a new emitter, but all of them append to the same list, so the tests read
     * events in emission order.
     */
    private final Supplier<LogEventsEmitter> emitter =
        () -> (entry, subject, source, type) -> emitted.add(new Emitted(entry, subject, source, type));

    @Test
    public void emitsConnectorAndTaskFailures() {
        // The connector failure has a cause, so its root cause is "disk full". The task failure
        // has none, so its root cause is its own message, "task boom".
        LogEvents.connectorFailedEvent(emitter, CONFIG, "orders", new RuntimeException("boom", new IOException("disk full")), Optional.empty());
        LogEvents.connectorTaskFailedEvent(emitter, CONFIG, "orders", "2", new IllegalStateException("task boom"), Optional.empty());

        assertEquals(2, emitted.size());
        Emitted connector = emitted.get(0);
        assertEquals("ERROR", connector.entry().getLevel());
        assertEquals("boom", connector.entry().getSummary().getConnectorErrorSummary().getMessage());
        assertEquals("disk full", connector.entry().getSummary().getConnectorErrorSummary().getRootCause());
        assertEquals("orders", connector.entry().getContext().getConnectorId());
        assertEquals("orders", connector.subject());
        assertEquals("crn://confluent.cloud/environment=env-1/kafka=lkc-1/connector=orders", connector.source());
        assertEquals("io.confluent.logevents.connect.ConnectorFailed", connector.type());

        Emitted task = emitted.get(1);
        // A task's subject is the connector and task id joined by a dash.
        assertEquals("orders-2", task.subject());
        assertEquals("io.confluent.logevents.connect.TaskFailed", task.type());
        assertEquals("task boom", task.entry().getSummary().getConnectorErrorSummary().getRootCause());
    }

    @Test
    public void duplicateFailuresAreSkippedUntilTheResetTime() throws InterruptedException {
        Map<String, LogEventState> states = new HashMap<>();
        // The function stores the new state under its id unless one is already there. The second
        // call therefore gets the same object back.
        LogEventState state = LogEvents.createLogEventState(entry -> states.computeIfAbsent(entry.getKey(), id -> entry.getValue()), "orders", 300);
        assertSame(state, LogEvents.createLogEventState(entry -> states.computeIfAbsent(entry.getKey(), id -> entry.getValue()), "orders", 300));

        LogEvents.connectorFailedEvent(emitter, CONFIG, "orders", new RuntimeException("boom"), Optional.of(state));
        // Same class and same message within 300 ms, so the second failure is skipped.
        LogEvents.connectorFailedEvent(emitter, CONFIG, "orders", new RuntimeException("boom"), Optional.of(state));
        assertEquals(1, emitted.size());
        // A different message is emitted and becomes the new last failure.
        LogEvents.connectorFailedEvent(emitter, CONFIG, "orders", new RuntimeException("other"), Optional.of(state));
        assertEquals(2, emitted.size());
        Thread.sleep(400);
        // 400 ms later, past the 300 ms reset, the same failure is emitted again.
        LogEvents.connectorFailedEvent(emitter, CONFIG, "orders", new RuntimeException("other"), Optional.of(state));
        assertEquals(3, emitted.size());
    }

    @Test
    public void longMessagesAreCutAndLoopingCausesLoseTheRootCause() {
        // The 150000-character message has no cause, so it is both message and root cause. Both
        // are cut to 102400 characters.
        LogEvents.connectorFailedEvent(emitter, CONFIG, "orders", new RuntimeException("x".repeat(150_000)), Optional.empty());
        Exception first = new Exception("first");
        Exception second = new Exception("second", first);
        // Each exception is now the other's cause, so the test expects no root cause at all.
        first.initCause(second);
        LogEvents.connectorFailedEvent(emitter, CONFIG, "orders", first, Optional.empty());

        Summary.ConnectorErrorSummary cut = emitted.get(0).entry().getSummary().getConnectorErrorSummary();
        assertEquals(102_400, cut.getMessage().length());
        assertEquals(102_400, cut.getRootCause().length());
        Summary.ConnectorErrorSummary looping = emitted.get(1).entry().getSummary().getConnectorErrorSummary();
        assertEquals("first", looping.getMessage());
        assertFalse(looping.hasRootCause());
    }

    @Test
    public void sourceNamesOnlyWhatTheConfigHolds() {
        // A connector name with a slash produces no event.
        LogEvents.connectorFailedEvent(emitter, CONFIG, "bad/name", new RuntimeException("boom"), Optional.empty());
        assertEquals(List.of(), emitted);

        // With neither id in the config, the source holds only the connector part.
        LogEvents.connectorFailedEvent(emitter, Map.of(), "orders", new RuntimeException("boom"), Optional.empty());
        assertEquals("crn://confluent.cloud/connector=orders", emitted.get(0).source());
    }
}
