/*
 * Wraps a push token as the body that registerNotificationToken sends, with a single token field.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

public class WellaNorNotificationToken {

    @SerializedName("token")
    public String token;

    public WellaNorNotificationToken(String token) {
        this.token = token;
    }
}
