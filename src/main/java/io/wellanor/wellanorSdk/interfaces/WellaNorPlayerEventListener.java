/*
 * Receives each step of one message's playback: start, pause, resume, finish, interruption and its
 * end, and stop, along with download requested, started and finished. Every callback gets the
 * message involved. On failure it also gets a WellaNorException, which can be a
 * WellaNorPlayerException carrying the error code in its text.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorMessage;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorPlayerEventListener {

    void onMessagePlaybackStarted(WellaNorMessage message);

    void onMessagePlaybackPaused(WellaNorMessage message);

    void onMessagePlaybackResumed(WellaNorMessage message);

    void onMessagePlaybackFinished(WellaNorMessage message);

    void onMessagePlaybackInterrupted(WellaNorMessage message);

    void onMessagePlaybackInterruptionEnded(WellaNorMessage message);

    void onMessagePlaybackStopped(WellaNorMessage message);

    void onMessagePlaybackFailed(WellaNorMessage message, WellaNorException e);

    void onMessagePlaybackDownloadRequested(WellaNorMessage message);

    void onMessagePlaybackDownloadStarted(WellaNorMessage message);

    void onMessagePlaybackDownloadFinished(WellaNorMessage message);
}
