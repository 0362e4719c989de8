/*
 * Groups messages under an id for getMissedMessages; messages starts empty, so it stays non-null
 * when the JSON omits the key.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WellaNorChannelHistory {

    @SerializedName("id")
    public String id;
    @SerializedName("messages")
    public List<WellaNorMessage> messages = new ArrayList<>();
}
