/*
 * Stand-in for the shaded Guava Throwables, a package that no registry serves. It hands on to
 * Guava's own, which throws IllegalArgumentException for a cause chain that loops.
 */
package io.confluent.shaded.com.google.common.base;

public final class Throwables {
    private Throwables() {
    }

    public static Throwable getRootCause(Throwable throwable) {
        return com.google.common.base.Throwables.getRootCause(throwable);
    }
}
