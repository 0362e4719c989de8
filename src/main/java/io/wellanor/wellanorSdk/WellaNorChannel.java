/*
 * Represents a channel as Gson reads it and as Android parcels it. Only id and name travel through
 * a Parcel, written and read in the same order. Equality and hash use id alone, so instances with
 * the same id but different names are equal, and so are two with null ids.
 */
package io.wellanor.wellanorSdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;

import java.util.List;
import java.util.Objects;

public class WellaNorChannel implements Parcelable {

    public enum WellaNorChannelTrait {
        PUBLIC,
        MANAGED,
        BROADCAST
    }

    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;

    public WellaNorChannel() {
    }

    /**
     * Must read in exactly the order writeToParcel writes, id then name; reordering either side
     * would swap the two values.
     */
    protected WellaNorChannel(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    /**
     * Forwards to the shared client's getChannelMessages with this channel; startId is the cursor
     * and count the batch size.
     */
    public void getMessages(String startId, int count, WellaNorFetchCallback<PaginatedResponse<List<WellaNorMessage>>> callback) {
        WellaNorClient.getInstance().getChannelMessages(this, startId, count, callback);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WellaNorChannel> CREATOR = new Creator<WellaNorChannel>() {
        @Override
        public WellaNorChannel createFromParcel(Parcel in) {
            return new WellaNorChannel(in);
        }

        @Override
        public WellaNorChannel[] newArray(int size) {
            return new WellaNorChannel[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof WellaNorChannel && Objects.equals(id, ((WellaNorChannel) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
