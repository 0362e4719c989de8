/*
 * Keeps the recording error code in errorCode and in the message; for example, 3 gives "Recording
 * failed with error code 3".
 */
package io.wellanor.wellanorSdk.exceptions;

public class WellaNorRecorderException extends WellaNorException {

    public final int errorCode;

    public WellaNorRecorderException(int errorCode) {
        super("Recording failed with error code " + errorCode);
        this.errorCode = errorCode;
    }
}
