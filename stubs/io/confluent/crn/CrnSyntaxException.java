/*
 * Stand-in for the resource-name package, which no registry serves: thrown when a resource name
 * can't be written as crn://<authority>/<type>=<name>/...
 */
package io.confluent.crn;

public class CrnSyntaxException extends Exception {
    public CrnSyntaxException(String message) {
        super(message);
    }
}
