/*
 * Receives an invitation's outcome as the resulting channel users, with e as the exception slot
 * for a failure.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorChannelUser;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

import java.util.List;

public interface WellaNorChannelInvitationCallback {

    void onChannelInvitationCompleted(List<WellaNorChannelUser> channelUsers, WellaNorException e);
}
