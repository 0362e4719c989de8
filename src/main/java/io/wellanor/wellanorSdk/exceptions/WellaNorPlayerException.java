package io.wellanor.wellanorSdk.exceptions;

public class WellaNorPlayerException extends WellaNorException {

    public final int errorCode;

    public WellaNorPlayerException(int errorCode) {
        super("Playback failed with error code " + errorCode);
        this.errorCode = errorCode;
    }
}
