/*
 * Represents a user with an id, a name and a free-form data map, read by Gson and parcelled by
 * Android in the order id, name, data. Equality and hash use id alone, so a copy and its source
 * are equal.
 */
package io.wellanor.wellanorSdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WellaNorUser implements Parcelable {

    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("data")
    public Map<String, Object> data;

    public WellaNorUser() {
    }

    /**
     * Copies data into a new HashMap, which is shallow, so nested values stay shared; null data
     * stays null.
     */
    public WellaNorUser(WellaNorUser user) {
        id = user.id;
        name = user.name;
        data = user.data != null ? new HashMap<>(user.data) : null;
    }

    /**
     * readHashMap returns a raw HashMap, hence the unchecked suppression, and gives null when
     * writeToParcel wrote a null map.
     */
    @SuppressWarnings("unchecked")
    protected WellaNorUser(Parcel in) {
        id = in.readString();
        name = in.readString();
        data = in.readHashMap(WellaNorUser.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeMap(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WellaNorUser> CREATOR = new Creator<WellaNorUser>() {
        @Override
        public WellaNorUser createFromParcel(Parcel in) {
            return new WellaNorUser(in);
        }

        @Override
        public WellaNorUser[] newArray(int size) {
            return new WellaNorUser[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof WellaNorUser && Objects.equals(id, ((WellaNorUser) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
