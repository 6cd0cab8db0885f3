/*
 * Stand-in for the shaded SLF4J Logger, a package that no registry serves. It hands every call on
 * to org.slf4j; a Throwable as the last argument stays the logged exception.
 */
package io.confluent.shaded.org.slf4j;

/**
 * Unlike SLF4J, where Logger is an interface, this is a final class with only the varargs method
 * for each level.
 */
public final class Logger {
    private final org.slf4j.Logger delegate;

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public void trace(String format, Object... arguments) {
        delegate.trace(format, arguments);
    }

    public void debug(String format, Object... arguments) {
        delegate.debug(format, arguments);
    }

    public void info(String format, Object... arguments) {
        delegate.info(format, arguments);
    }

    public void warn(String format, Object... arguments) {
        delegate.warn(format, arguments);
    }

    public void error(String format, Object... arguments) {
        delegate.error(format, arguments);
    }
}
