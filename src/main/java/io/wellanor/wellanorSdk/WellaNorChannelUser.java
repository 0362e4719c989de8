/*
 * Pairs a user with a channel id, as returned by the request, invitation and member endpoints.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

public class WellaNorChannelUser {

    @SerializedName("channel_id")
    public String channelId;
    @SerializedName("user")
    public WellaNorUser user;
}
