/*
 * Carries one attachment from getChannelAttachments: its id, channel id, URL and creation time,
 * all kept as text.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

public class WellaNorAttachment {

    @SerializedName("id")
    public String id;
    @SerializedName("channel_id")
    public String channelId;
    @SerializedName("url")
    public String url;
    @SerializedName("created_at")
    public String createdAt;
}
