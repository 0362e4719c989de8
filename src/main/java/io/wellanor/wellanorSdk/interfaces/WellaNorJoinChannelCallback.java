/*
 * Reports a join's outcome through an exception argument alone, with no result value.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorJoinChannelCallback {

    void onJoinChannelComplete(WellaNorException e);
}
