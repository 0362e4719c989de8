/*
 * Declares what a recorder tells its listener: a general event, a failed recording, or a failed
 * upload. Each callback also receives the message it concerns.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorMessage;
import io.wellanor.wellanorSdk.WellaNorRecorderEvent;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorRecorderEventListener {

    void onRecorderEvent(WellaNorRecorderEvent event, WellaNorMessage message);

    void onRecordingFailed(WellaNorException e, WellaNorMessage message);

    void onUploadFailed(WellaNorException e, WellaNorMessage message);
}
