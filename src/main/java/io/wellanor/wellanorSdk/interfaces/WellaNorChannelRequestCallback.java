/*
 * Receives a channel request's outcome as the resulting channel user, with an exception slot for a
 * failure.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorChannelUser;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorChannelRequestCallback {

    void onChannelRequestCompleted(WellaNorChannelUser channelUser, WellaNorException e);
}
