/*
 * Turns realtime events into calls on the app's message listener. dispatch drops every event
 * except the four message kinds and parses the data into a WellaNorMessage. It queues the rest on
 * one daemon thread, where a posted message's timestamp is cached and the message's channel is
 * looked up. The listener call is then posted to the main looper. dispatchMissedMessages does the
 * timestamp work on the caller's thread and posts the whole batch. The listener field is read at
 * delivery time, so a listener set or cleared after an event is queued decides whether that event
 * is delivered.
 */
package io.wellanor.wellanorSdk;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelUsersEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorUserEventListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Dispatches events to the listeners on the main thread. Message events are handled one at a
 * time, in arrival order, on a background thread that resolves the message's channel (cache
 * first, then the server) before the listener is called.
 */
final class EventDispatcher {

    /**
     * Created lazily by getInstance under the class lock; the one instance is shared by every
     * caller.
     */
    private static EventDispatcher sInstance;

    /**
     * Of these four fields, only messageEventListener is read in this class, and it is read each
     * time a call is delivered.
     */
    WellaNorUserEventListener userEventListener;
    WellaNorChannelEventListener channelEventListener;
    WellaNorChannelUsersEventListener channelUsersEventListener;
    WellaNorMessageEventListener messageEventListener;

    private final Gson mGson = new Gson();
    /**
     * One thread keeps message events in arrival order, because each task finishes its channel
     * lookup before the next one starts. It is a daemon thread, so it never keeps the process
     * alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "WellaNorEvents");
            thread.setDaemon(true);
            return thread;
        }
    });

    private EventDispatcher() {
    }

    static synchronized EventDispatcher getInstance() {
        if (sInstance == null) {
            sInstance = new EventDispatcher();
        }
        return sInstance;
    }

    void dispatch(final WellaNorEvent event) {
        final String name = event.name;
        if (!WellaNorEvent.MESSAGE_POSTED.equals(name) && !WellaNorEvent.MESSAGE_UPDATED.equals(name)
                && !WellaNorEvent.MESSAGE_REMOVED.equals(name) && !WellaNorEvent.MESSAGE_REUPLOADED.equals(name)) {
            return;
        }
        final WellaNorMessage message;
        try {
            message = mGson.fromJson(event.data, WellaNorMessage.class);
        } catch (JsonParseException e) {
            return;
        }
        // A message without an id is dropped, because onMessageRemoved reports removals by id.
        if (message == null || message.id == null) {
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked on the worker thread because the client can be torn down between queuing
                // and running; a task left over from that point then does nothing.
                if (!WellaNorClient.isInitialized()) {
                    return;
                }
                WellaNorClient client = WellaNorClient.getInstance();
                if (WellaNorEvent.MESSAGE_POSTED.equals(name)) {
                    // Only posted messages move the cached timestamp, which PusherManager uses as
                    // the starting point when it fetches missed messages.
                    client.cacheMessageTimestamp(message);
                }
                // This can block on a server request when the cache misses. The channel stays null
                // when the id is null or the lookup fails, and the event is delivered anyway.
                message.channel = channel(client, message.channelId);

                post(new Runnable() {
                    @Override
                    public void run() {
                        // Read once into a local so that a listener cleared between the null check
                        // and the call cannot cause a failure.
                        WellaNorMessageEventListener listener = messageEventListener;
                        if (listener == null) {
                            return;
                        }
                        if (WellaNorEvent.MESSAGE_POSTED.equals(name)) {
                            listener.onMessagePosted(message);
                        } else if (WellaNorEvent.MESSAGE_UPDATED.equals(name)) {
                            listener.onMessageUpdated(message);
                        } else if (WellaNorEvent.MESSAGE_REMOVED.equals(name)) {
                            listener.onMessageRemoved(message.id, message.channel);
                        } else {
                            listener.onMessageReuploaded(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports messages fetched after a reconnect, moving the cached timestamp past them.
     */
    void dispatchMissedMessages(final Map<WellaNorChannel, List<WellaNorMessage>> messages) {
        if (WellaNorClient.isInitialized()) {
            WellaNorClient client = WellaNorClient.getInstance();
            for (List<WellaNorMessage> channelMessages : messages.values()) {
                for (WellaNorMessage message : channelMessages) {
                    client.cacheMessageTimestamp(message);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                WellaNorMessageEventListener listener = messageEventListener;
                if (listener != null) {
                    listener.onMissedMessagesRetrieved(messages);
                }
            }
        });
    }

    private static WellaNorChannel channel(WellaNorClient client, String channelId) {
        if (channelId == null) {
            return null;
        }
        // A new ChannelCache for each lookup reads the same directory for the same context, and
        // its static lock orders it against the other instances.
        WellaNorChannel channel = new ChannelCache(client.getContext()).get(channelId);
        if (channel == null) {
            try {
                // Falls back to the server on a cache miss. A WellaNorException gives a null
                // channel instead of dropping the event, and the fetched channel is not written
                // back to the cache here.
                channel = client.getChannel(channelId);
            } catch (WellaNorException e) {
                return null;
            }
        }
        return channel;
    }

    private static void post(Runnable runnable) {
        // A new Handler on the main looper each time; runnables posted from one thread run on the
        // main thread in the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
