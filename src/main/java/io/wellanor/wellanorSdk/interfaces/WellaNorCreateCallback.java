/*
 * Generic completion callback for create operations, giving a result of type T and an exception.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorCreateCallback<T> {

    void onCreateComplete(T result, WellaNorException e);
}
