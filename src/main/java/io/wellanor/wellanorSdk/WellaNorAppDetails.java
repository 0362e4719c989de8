/*
 * Holds the app id and name that Gson reads from the getAppDetails response.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

public class WellaNorAppDetails {

    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
}
