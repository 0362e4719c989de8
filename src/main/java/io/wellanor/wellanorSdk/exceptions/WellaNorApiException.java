/*
 * Wraps a failed HTTP response as a checked exception that keeps the status code. The message
 * appends the error body when it can be read.
 */
package io.wellanor.wellanorSdk.exceptions;

import java.io.IOException;

import retrofit.Response;

public class WellaNorApiException extends WellaNorException {

    public final int code;

    public WellaNorApiException(Response<?> response) {
        this(response.code(), readErrorBody(response));
    }

    private WellaNorApiException(int code, String errorBody) {
        // Example: code 404 with body "Not found" gives "HTTP 404: Not found", while a null or
        // empty body gives just "HTTP 404".
        super("HTTP " + code + (errorBody == null || errorBody.isEmpty() ? "" : ": " + errorBody));
        this.code = code;
    }

    private static String readErrorBody(Response<?> response) {
        if (response.errorBody() == null) {
            return null;
        }
        try {
            return response.errorBody().string();
        } catch (IOException e) {
            return null;
        }
    }
}
