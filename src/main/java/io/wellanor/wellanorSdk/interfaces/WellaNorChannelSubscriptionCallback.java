/*
 * Reports subscribe and unsubscribe outcomes for a channel through one interface, so every
 * implementer must supply both methods.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorChannel;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorChannelSubscriptionCallback {

    void onSubscribedToChannelEvents(WellaNorChannel channel, WellaNorException e);

    void onUnsubscribeFromChannelEvents(WellaNorChannel channel, WellaNorException e);
}
