/*
 * Generic callback that takes an update's typed result and a WellaNorException.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorUpdateCallback<T> {

    void onUpdateComplete(T result, WellaNorException e);
}
