/*
 * Plays one message at a time and relays playback and download events for it to a listener.
 * playMessage stops any current playback, records the message as active, starts playback through
 * WellaNorClient on a new thread and arms an optional timeout. WellaNorClient then reports
 * progress through the package-level on* callbacks. Each callback ignores events whose message id
 * does not match the active message (compared ignoring case), updates the playback state and posts
 * the listener call to the main thread. pause, resume and stop only forward requests;
 * mPlaybackState changes only in playMessage and in the callbacks, and the finished and failed
 * callbacks clear the active message.
 */
package io.wellanor.wellanorSdk;

import android.media.AudioManager;
import android.os.Handler;

import io.wellanor.wellanorSdk.exceptions.WellaNorPlayerException;
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener;

public class WellaNorMessagePlayer {

    private WellaNorClient mClient;

    private WellaNorPlayerEventListener mPlayerEventListener;

    /**
     * Set to PLAYING by playMessage and otherwise only by the onPlayback* callbacks. isPlaying and
     * isPaused read it, and pause, resume and stop check them before forwarding anything.
     */
    private WellaNorPlaybackState mPlaybackState;
    /**
     * Holds the last thread started by playMessage; its only work is the startPlay call.
     */
    private Thread mPlaybackThread;

    /**
     * Message whose events are relayed. It is null before the first playMessage and after its
     * finished or failed event.
     */
    private WellaNorMessage mActiveMessage;

    /**
     * Delay before a started playMessage is stopped if playback has not yet started. Zero or a
     * negative value disables it.
     */
    private long mTimeout;

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the player. The timeout's stop call runs on that thread.
     */
    private Handler mTimeoutHandler;
    /**
     * The pending timeout callback, or null when none is armed. It is kept so it can be removed
     * from the handler.
     */
    private Runnable mTimeoutRunnable;

    WellaNorMessagePlayer(WellaNorClient client) {
        mClient = client;

        mPlaybackState = WellaNorPlaybackState.STOPPED;
        mPlaybackThread = null;

        mTimeout = 0L;
        mTimeoutHandler = new Handler();
    }

    public WellaNorMessage getActiveMessage() {
        return mActiveMessage;
    }

    public boolean isPaused() {
        return mPlaybackState == WellaNorPlaybackState.PAUSED;
    }

    public boolean isPlaying() {
        return mPlaybackState == WellaNorPlaybackState.PLAYING;
    }

    /*package*/ void onDownloadFinished(final String messageId) {
        // Download events never change the playback state. They are relayed only if a listener is
        // set when the event arrives.
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId) &&
                mPlayerEventListener != null) {
            // The message and the listener are captured now, so this listener gets this message
            // even if mActiveMessage or the listener changes before the runnable runs.
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onMessagePlaybackDownloadFinished(message);
                }
            });
        }
    }

    /*package*/ void onDownloadRequested(final String messageId) {
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId) &&
                mPlayerEventListener != null) {
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onMessagePlaybackDownloadRequested(message);
                }
            });
        }
    }

    /*package*/ void onDownloadStarted(final String messageId) {
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId) &&
                mPlayerEventListener != null) {
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onMessagePlaybackDownloadStarted(message);
                }
            });
        }
    }

    /*package*/ void onPlaybackFailed(final String messageId, final int errorCode) {
        // Finish and failure both end playback. The state becomes STOPPED and the active message
        // is cleared before the listener is posted, so a repeated event for the same id is
        // ignored.
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)) {
            // Only the active message's failure disarms the timeout, not a late one of an earlier
            // message.
            cancelCurrentTimeout();
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            mActiveMessage = null;
            mPlaybackState = WellaNorPlaybackState.STOPPED;
            if (mPlayerEventListener != null) {
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessagePlaybackFailed(message,
                                new WellaNorPlayerException(errorCode));
                    }
                });
            }
        }
    }

    /*package*/ void onPlaybackFinished(final String messageId) {
        // Follows the failure path: it disarms the timeout, then clears the message and state
        // before posting to the listener.
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)) {
            cancelCurrentTimeout();
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            mActiveMessage = null;
            mPlaybackState = WellaNorPlaybackState.STOPPED;
            if (mPlayerEventListener != null) {
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessagePlaybackFinished(message);
                    }
                });
            }
        }
    }

    /*package*/ void onPlaybackInterrupted(final String messageId) {
        // Interruptions are relayed only. mPlaybackState keeps its value, so isPlaying can stay
        // true while playback is interrupted.
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId) &&
                mPlayerEventListener != null) {
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onMessagePlaybackInterrupted(message);
                }
            });
        }
    }

    /*package*/ void onPlaybackInterruptionEnded(final String messageId) {
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId) &&
                mPlayerEventListener != null) {
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onMessagePlaybackInterruptionEnded(message);
                }
            });
        }
    }

    /*package*/ void onPlaybackPaused(final String messageId) {
        // PAUSED is set here rather than in pause(), so isPaused turns true only once this event
        // arrives.
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)) {
            mPlaybackState = WellaNorPlaybackState.PAUSED;
            if (mPlayerEventListener != null) {
                final WellaNorMessage message = mActiveMessage;
                final WellaNorPlayerEventListener listener = mPlayerEventListener;
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessagePlaybackPaused(message);
                    }
                });
            }
        }
    }

    /*package*/ void onPlaybackResumed(final String messageId) {
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)) {
            mPlaybackState = WellaNorPlaybackState.PLAYING;
            if (mPlayerEventListener != null) {
                final WellaNorMessage message = mActiveMessage;
                final WellaNorPlayerEventListener listener = mPlayerEventListener;
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessagePlaybackResumed(message);
                    }
                });
            }
        }
    }

    /*package*/ void onPlaybackStarted(final String messageId) {
        // Starting disarms the timeout, so mTimeout bounds only the wait from playMessage until
        // this event, not the length of playback.
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)) {
            cancelCurrentTimeout();
            mPlaybackState = WellaNorPlaybackState.PLAYING;
            if (mPlayerEventListener != null) {
                final WellaNorMessage message = mActiveMessage;
                final WellaNorPlayerEventListener listener = mPlayerEventListener;
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessagePlaybackStarted(message);
                    }
                });
            }
        }
    }

    /**
     * Ignored unless the state is PLAYING. The state changes later, through onPlaybackPaused.
     */
    public void pause() {
        if (isPlaying()) {
            WellaNorClient.pausePlay();
        }
    }

    public void playMessage(final WellaNorMessage message) {
        // stop only asks WellaNorClient to stop. The active message and state are replaced below
        // without waiting, so the old message's finished event no longer matches the new id and is
        // dropped.
        if (isPlaying() || isPaused()) {
            stop();
        }

        // A null message still stops current playback but starts nothing.
        if (message == null) {
            return;
        }

        mActiveMessage = message;
        mPlaybackState = WellaNorPlaybackState.PLAYING;

        // startPlay runs on its own thread so the caller is not blocked. The socket id is read on
        // that thread when it runs.
        mPlaybackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                WellaNorClient.startPlay(message.id, mClient.getRequestManager().getSocketId());
            }
        });
        mPlaybackThread.start();

        // Armed after the thread starts. Any timeout left from an earlier message is cancelled
        // inside scheduleTimeout.
        scheduleTimeout();
    }

    /**
     * Forwards only from PAUSED. The state returns to PLAYING when onPlaybackResumed arrives.
     */
    public void resume() {
        if (isPaused()) {
            WellaNorClient.resumePlay();
        }
    }

    public void setMaximumDownloadAttempts(int attempts) {
        WellaNorClient.setMaximumDownloadAttempts(attempts);
    }

    /**
     * Only the four listed AudioManager streams are forwarded. Any other value is ignored without
     * error and nothing is sent to the client.
     */
    public void setPlaybackStream(final int playbackStream) {
        switch (playbackStream) {
            case AudioManager.STREAM_VOICE_CALL:
            case AudioManager.STREAM_RING:
            case AudioManager.STREAM_MUSIC:
            case AudioManager.STREAM_NOTIFICATION: {
                WellaNorClient.setAudioPlaybackStream(playbackStream);
                break;
            }
            default: {
                break;
            }
        }
    }

    public void setPlayerEventListener(final WellaNorPlayerEventListener playerEventListener) {
        mPlayerEventListener = playerEventListener;
    }

    /**
     * Read only when playMessage arms the timeout, so a change applies from the next playMessage.
     * Example: with 3000, stop() runs if onPlaybackStarted has not arrived 3000 ms after
     * playMessage.
     */
    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    /**
     * Does nothing when already STOPPED. The state is not changed here; it becomes STOPPED when
     * the finished or failed event for the active message arrives.
     */
    public void stop() {
        if (isPlaying() || isPaused()) {
            cancelCurrentTimeout();

            WellaNorClient.stopPlay();
        }
    }

    /**
     * Does nothing when no timeout is armed, so it can be called from every path that ends or
     * starts playback.
     */
    private void cancelCurrentTimeout() {
        if (mTimeoutRunnable != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
        }
    }

    /**
     * Replaces any armed timeout. With mTimeout at 0 or below nothing is posted, and playback
     * never times out.
     */
    private void scheduleTimeout() {
        cancelCurrentTimeout();

        if (mTimeout > 0L) {
            mTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Calls the public stop(), which does nothing if playback has already reached
                    // STOPPED.
                    stop();
                }
            };

            mTimeoutHandler.postDelayed(mTimeoutRunnable, mTimeout);
        }
    }

}
