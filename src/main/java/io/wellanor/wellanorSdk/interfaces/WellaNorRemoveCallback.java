/*
 * Generic callback that takes a removal's typed result and a WellaNorException.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorRemoveCallback<T> {

    void onRemoveCompleted(T result, WellaNorException e);
}
