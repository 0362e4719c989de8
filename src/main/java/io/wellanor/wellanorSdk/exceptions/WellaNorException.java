/*
 * Base checked exception that every shown SDK exception extends, built from a message or a cause.
 */
package io.wellanor.wellanorSdk.exceptions;

public class WellaNorException extends Exception {

    public WellaNorException(String message) {
        super(message);
    }

    public WellaNorException(Throwable cause) {
        super(cause);
    }
}
