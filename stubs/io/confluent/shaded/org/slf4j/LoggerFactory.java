/*
 * Stand-in for the shaded SLF4J LoggerFactory, a package that no registry serves. It hands on to
 * org.slf4j.LoggerFactory.
 */
package io.confluent.shaded.org.slf4j;

public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
