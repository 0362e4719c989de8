/*
 * Recorder stages, from recording start and finish to upload start and finish.
 */
package io.wellanor.wellanorSdk;

public enum WellaNorRecorderEvent {
    START,
    FINISH,
    UPLOAD_START,
    UPLOAD_FINISH
}
