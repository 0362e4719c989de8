/*
 * Holds the token and user that Gson reads from login; user is private and exposed only through
 * getUser.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

public class WellaNorLoginResponse {

    @SerializedName("token")
    public String token;
    @SerializedName("user")
    private WellaNorUser user;

    public WellaNorUser getUser() {
        return user;
    }
}
