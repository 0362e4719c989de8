/*
 * A two-way choice, INCLUDE or EXCLUDE, for the pre-stream filter.
 */
package io.wellanor.wellanorSdk;

public enum WellaNorPreStreamFilter {
    INCLUDE,
    EXCLUDE
}
