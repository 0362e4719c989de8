/*
 * Declares no methods, so implementing it adds only the type.
 */
package io.wellanor.wellanorSdk.interfaces;

public interface WellaNorChannelEventListener {
}
