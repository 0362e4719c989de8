/*
 * Puts a playback error code into the message only and, unlike the recorder exception, keeps no
 * code field.
 */
package io.wellanor.wellanorSdk.exceptions;

public class WellaNorPlayerException extends WellaNorException {

    public WellaNorPlayerException(int errorCode) {
        super("Playback failed with error code " + errorCode);
    }
}
