/*
 * Generic completion callback; channel getMessages passes it a PaginatedResponse of messages.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorFetchCallback<T> {

    void onFetchComplete(T result, WellaNorException e);
}
