/*
 * Playback states a message player can report: playing, paused or stopped.
 */
package io.wellanor.wellanorSdk;

public enum WellaNorPlaybackState {
    PLAYING,
    PAUSED,
    STOPPED
}
