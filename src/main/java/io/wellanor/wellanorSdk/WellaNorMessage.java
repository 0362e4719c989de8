/*
 * Represents a message as Gson reads it from the API and as Android parcels it, with free-form
 * data kept in a String-keyed map. The copy constructor and the Parcel pair both carry every
 * field, including the transient channel link that Gson skips. Equality and hash use id alone.
 */
package io.wellanor.wellanorSdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Objects;

public class WellaNorMessage implements Parcelable {

    /**
     * getText converts the text entry with toString, so a non-string value stored there comes back
     * in its string form; a missing entry gives null.
     */
    public static class Data extends HashMap<String, Object> {

        public String getText() {
            Object text = get("text");
            return text != null ? text.toString() : null;
        }
    }

    @SerializedName("id")
    public String id;
    @SerializedName("channel_id")
    public String channelId;
    @SerializedName("type")
    public String type;
    @SerializedName("duration")
    public float duration;
    @SerializedName("user")
    public WellaNorUser user;
    @SerializedName("data")
    public Data data = new Data();
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;

    /**
     * transient keeps Gson from reading or writing it, so a freshly parsed message has a null
     * channel; Parcel and the copy constructor still carry it.
     */
    public transient WellaNorChannel channel;

    public WellaNorMessage() {
    }

    /**
     * Copies data into this message's own map, so later edits to either message's data don't
     * affect the other; user and channel are shared references.
     */
    public WellaNorMessage(WellaNorMessage message) {
        id = message.id;
        channelId = message.channelId;
        type = message.type;
        duration = message.duration;
        user = message.user;
        if (message.data != null) {
            data.putAll(message.data);
        } else {
            // A source with null data gives a copy with null data, not an empty map.
            data = null;
        }
        createdAt = message.createdAt;
        updatedAt = message.updatedAt;
        channel = message.channel;
    }

    protected WellaNorMessage(Parcel in) {
        id = in.readString();
        channelId = in.readString();
        type = in.readString();
        duration = in.readFloat();
        user = in.readParcelable(WellaNorUser.class.getClassLoader());
        // readMap fills the map that the field initializer already created, so data is never null
        // at this point; the read order matches writeToParcel.
        in.readMap(data, WellaNorMessage.class.getClassLoader());
        createdAt = in.readString();
        updatedAt = in.readString();
        channel = in.readParcelable(WellaNorChannel.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(channelId);
        dest.writeString(type);
        dest.writeFloat(duration);
        dest.writeParcelable(user, flags);
        dest.writeMap(data);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        dest.writeParcelable(channel, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WellaNorMessage> CREATOR = new Creator<WellaNorMessage>() {
        @Override
        public WellaNorMessage createFromParcel(Parcel in) {
            return new WellaNorMessage(in);
        }

        @Override
        public WellaNorMessage[] newArray(int size) {
            return new WellaNorMessage[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof WellaNorMessage && Objects.equals(id, ((WellaNorMessage) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
