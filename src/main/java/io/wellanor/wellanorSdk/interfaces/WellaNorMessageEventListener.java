/*
 * Receives message events: posts, updates and reuploads carry the full message, while a removal
 * carries only the id and the channel. Missed messages arrive grouped in a map keyed by channel,
 * and channel keys compare by id.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorChannel;
import io.wellanor.wellanorSdk.WellaNorMessage;

import java.util.List;
import java.util.Map;

public interface WellaNorMessageEventListener {

    void onMessagePosted(WellaNorMessage message);

    void onMessageUpdated(WellaNorMessage message);

    void onMessageRemoved(String messageId, WellaNorChannel channel);

    void onMessageReuploaded(WellaNorMessage message);

    void onMissedMessagesRetrieved(Map<WellaNorChannel, List<WellaNorMessage>> messages);
}
