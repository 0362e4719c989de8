/*
 * Adds no fields of its own; the status code and message come from WellaNorApiException.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorManageChannelAccessException extends WellaNorApiException {

    public WellaNorManageChannelAccessException(Response<?> response) {
        super(response);
    }
}
