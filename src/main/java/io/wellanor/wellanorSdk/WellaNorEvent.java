package io.wellanor.wellanorSdk;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * A realtime or push event: its name and its data (JSON; JsonNull when there is none).
 */
public class WellaNorEvent {

    static final String MESSAGE_POSTED = "vl-msg-post";
    static final String MESSAGE_UPDATED = "vl-msg-update";
    static final String MESSAGE_REMOVED = "vl-msg-remove";
    static final String MESSAGE_REUPLOADED = "vl-msg-reupload";

    final String name;
    final JsonElement data;

    WellaNorEvent(String name, JsonElement data) {
        this.name = name;
        this.data = data;
    }

    /**
     * Builds an event from its name and its data as JSON text; null when the name is empty or
     * the data is not JSON.
     */
    static WellaNorEvent create(String event, String data) {
        if (TextUtils.isEmpty(event)) {
            return null;
        }
        try {
            return new WellaNorEvent(event, data == null ? JsonNull.INSTANCE : JsonParser.parseString(data));
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Parses a whole event, {"event": name, "data": object or JSON text}; null when the text is
     * not such an object.
     */
    static WellaNorEvent parse(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject object = element.getAsJsonObject();
            JsonElement event = object.get("event");
            if (event == null || !event.isJsonPrimitive()) {
                return null;
            }
            JsonElement data = object.get("data");
            if (data != null && data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()) {
                return create(event.getAsString(), data.getAsString());
            }
            return create(event.getAsString(), data == null ? null : data.toString());
        } catch (JsonParseException e) {
            return null;
        }
    }
}
