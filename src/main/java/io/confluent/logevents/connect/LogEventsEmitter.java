package io.confluent.logevents.connect;

/**
 * Sends the log entries of connect events on; its caller supplies the implementation.
 */
public interface LogEventsEmitter {

    /**
     * @param entry the log entry.
     * @param subject the connector, or the connector and its task joined by a dash.
     * @param source the resource name of the connector.
     * @param type the event type, such as io.confluent.logevents.connect.ConnectorFailed.
     */
    void emit(ConnectLogEntry entry, String subject, String source, String type);
}
