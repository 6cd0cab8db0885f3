/*
 * Static helpers: one swallows and logs failures of an action, one formats epoch milliseconds, and
 * one builds an admin client from a config.
 */
package com.linkedin.kafka.cruisecontrol;

import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.time.Instant;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;

/**
 * Utilities shared by the components.
 */
public final class KafkaCruiseControlUtils {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaCruiseControlUtils.class);

    private KafkaCruiseControlUtils() {
    }

    /**
     * Runs the action on the target, logging what it throws instead of throwing it.
     */
    public static <T> void executeSilently(T target, Consumer<T> action) {
        try {
            // Only Exception subclasses are caught, so Errors still propagate.
            action.accept(target);
        } catch (Exception e) {
            LOG.warn("Ignoring the exception thrown by an action on {}.", target, e);
        }
    }

    /**
     * The time, in milliseconds since the epoch, as a readable UTC time.
     */
    public static String toTimeString(long timeMs) {
        // Prints ISO-8601 UTC: 0 becomes 1970-01-01T00:00:00Z.
        return Instant.ofEpochMilli(timeMs).toString();
    }

    /**
     * An admin client for the brokers that the config's bootstrap servers name.
     */
    public static Admin createAdmin(KafkaCruiseControlConfig config) {
        // Passes the whole bootstrap server list through; the caller owns the returned client and
        // must close it.
        return Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG,
                                   config.getList(KafkaCruiseControlConfig.BOOTSTRAP_SERVERS_CONFIG)));
    }
}
