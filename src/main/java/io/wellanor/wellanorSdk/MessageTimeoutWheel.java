/*
 * Keeps a list of messages with the time each was added, and reports each message to the listener
 * once its timeout has passed. A single Runnable on a main-looper Handler is the only timer.
 * scheduleTimer replaces it with one due at the earliest start time plus the timeout. Each tick
 * removes and reports every expired entry, then schedules again for the entries that remain. The
 * entry list and timeout are plain fields that the tick reads on the main thread.
 */
package io.wellanor.wellanorSdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Times out messages on the main thread: an entry expires timeout ms after it was added, unless
 * it is cancelled first. The timer fires at the earliest pending expiry.
 */
final class MessageTimeoutWheel {

    interface Listener {
        void messageTimeoutDidExpire(WellaNorMessage message);
    }

    final Listener listener;
    final List<Entry> entries = new ArrayList<>();
    /**
     * At zero or less, scheduleTimer posts nothing, so entries stay until they are cancelled.
     */
    long timeout;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            for (Entry entry : removeExpiredEntries()) {
                listener.messageTimeoutDidExpire(entry.message);
            }
            scheduleTimer();
        }
    };

    MessageTimeoutWheel(Listener listener) {
        this.listener = listener;
    }

    void scheduleTimer() {
        cancelTimer();
        if (timeout > 0L && !entries.isEmpty()) {
            long next = Long.MAX_VALUE;
            for (Entry entry : entries) {
                // For example, entries started at 1000 and 1500 with a timeout of 3000 give next =
                // 4000, so the tick is due at that time.
                next = Math.min(next, entry.startTime + timeout);
            }
            // An expiry already in the past gives a delay of 0, so the tick runs on the next turn
            // of the loop.
            mHandler.postDelayed(mTick, Math.max(0L, next - SystemClock.uptimeMillis()));
        }
    }

    void cancelTimer() {
        mHandler.removeCallbacks(mTick);
    }

    List<Entry> removeExpiredEntries() {
        long now = SystemClock.uptimeMillis();
        List<Entry> expired = new ArrayList<>();
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            // Uses uptimeMillis, as Entry does, so time spent in deep sleep does not count toward
            // the timeout.
            if (now - entry.startTime >= timeout) {
                expired.add(entry);
                iterator.remove();
            }
        }
        return expired;
    }

    void cancelTimeout(WellaNorMessage message) {
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            // Matches by identity rather than equals, and removes every entry that holds that
            // object.
            if (iterator.next().message == message) {
                iterator.remove();
            }
        }
        // The timer is cancelled only when no entries are left. Otherwise it keeps its earlier due
        // time, and a tick that finds nothing expired just reschedules.
        if (entries.isEmpty()) {
            cancelTimer();
        }
    }

    final class Entry {
        final WellaNorMessage message;
        final long startTime;

        Entry(WellaNorMessage message) {
            this.message = message;
            this.startTime = SystemClock.uptimeMillis();
        }
    }
}
