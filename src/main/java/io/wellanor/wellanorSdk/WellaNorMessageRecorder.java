/*
 * Records voice messages into channels and tracks their upload through WellaNorClient.
 * startRecording builds a signed request payload, creates and registers the message, starts
 * recording on a new thread and, when an upload timeout is set, adds the message to the timeout
 * wheel. WellaNorClient reports back through the package-level on* callbacks. Recording events put
 * the current message into the pending queue and later clear it. Upload events look the message up
 * by id, cancel its timeout and either drop it from the pending queue or move it to the failed
 * queue. uploadFailedMessage rebuilds the payload and retries, and every listener call is posted
 * to the main thread.
 */
package io.wellanor.wellanorSdk;

import android.Manifest;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException;
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;

/**
 * Records one message at a time. Messages move from the pending upload queue to the failed queue
 * on upload failure. mWellaNorMessages maps ids to messages whose upload events are still
 * expected.
 */
public class WellaNorMessageRecorder implements MessageTimeoutWheel.Listener {

    private WellaNorClient mClient;

    /**
     * Set by startRecording, added to the pending queue by onRecordingStarted, and cleared by
     * onRecordingFinished or onRecordingFailed.
     */
    private WellaNorMessage mCurrentMessage;

    /**
     * Set true by startRecording before recording is confirmed, so a second startRecording is
     * refused at once. It is cleared by stopRecording and by the finish and failure callbacks.
     */
    private boolean mIsRecording;
    private Thread mRecorderThread;

    /**
     * Messages whose recording started and whose upload has neither finished nor failed.
     * getPendingUploadMessagesQueue returns this same object.
     */
    private Queue<WellaNorMessage> outboundMessageQueue;
    private Queue<WellaNorMessage> failedOutboundMessageQueue;

    private Map<String,WellaNorMessage> mWellaNorMessages;

    private WellaNorRecorderEventListener mRecorderEventListener;

    /**
     * Holds one timeout entry per message recorded while an upload timeout is set, and calls back
     * messageTimeoutDidExpire. The recorder reads and writes its timeout and entries directly.
     */
    private MessageTimeoutWheel mTimeoutWheel;

    /**
     * Smallest non-zero upload timeout; setUploadTimeout raises smaller positive values to this.
     */
    private static final long MIN_ACTIVE_TIMEOUT = 5000L;

    WellaNorMessageRecorder(final WellaNorClient client) {
        mClient = client;

        mIsRecording = false;
        mRecorderThread = null;
        mCurrentMessage = null;
        mRecorderEventListener = null;

        mWellaNorMessages = new HashMap<String,WellaNorMessage>();

        mTimeoutWheel = new MessageTimeoutWheel(this);

        outboundMessageQueue = new LinkedList<>();
        failedOutboundMessageQueue = new LinkedList<>();
    }

    /**
     * The signed text is three lines: POST, the path, then the query. The query passed here must
     * be the exact string that is sent, because the signature covers it character for character.
     */
    private String getAuthenticationSignature(final String pathName,
            final String queryString) {
        String endpoint = String.format("POST\n%s\n%s", pathName, queryString);
        return SignatureUtil.sign(mClient.getConfiguration().appSecret, endpoint);
    }

    private String getMessageData(final String type, final String messageId,
            final Map<String,Object> data, final String mediaServer) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("type", type);
        jsonObject.addProperty("message_id", messageId);

        // The map is serialized and parsed back through Gson so that it nests as a JSON object; an
        // empty map gives "data":{}.
        jsonObject.add("data", new Gson().fromJson(new Gson().toJson(data), JsonObject.class));

        // media_server is left out when the URL is null or empty.
        if (!TextUtils.isEmpty(mediaServer)) {
            jsonObject.addProperty("media_server", mediaServer);
        }

        return jsonObject.toString();
    }

    /**
     * The result is both signed and sent, and body_md5 ties it to the exact JSON body, so the body
     * must not change after this call.
     */
    private String getMessageQuery(final String appEvent,
            final String body, final String socketId) {
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("auth_key=").append(mClient.getConfiguration().appKey);
        // Whole seconds, truncated: 12345678 ms gives 12345.
        queryBuilder.append("&auth_timestamp=").append(System.currentTimeMillis() / 1000L);
        queryBuilder.append("&body_md5=").append(SignatureUtil.md5(body));
        queryBuilder.append("&name=").append(appEvent);

        // TextUtils.isEmpty treats null and "" alike. getVoiceMessageData always passes "unknown",
        // so voice messages always carry socket_id.
        if (!TextUtils.isEmpty(socketId)) {
            queryBuilder.append("&socket_id=").append(socketId);
        }

        queryBuilder.append("&version=2.0.0");

        return queryBuilder.toString();
    }

    /**
     * The result has three newline-separated parts: channel=<id>, the query with auth_signature
     * appended, and the JSON body. The app id comes from the WellaNorClient singleton, not from
     * mClient.
     */
    private String getVoiceMessageData(final String messageId,
            final String channelId, final Map<String,Object> data,
            final String mediaServer) {
        WellaNorClient instance = WellaNorClient.getInstance();

        String messageData = getMessageData("voice", messageId, data, mediaServer);
        String urlPathName = String.format("/apps/%s/channels/%s/messages",
                instance.getConfiguration().appId, channelId);
        String queryString =
                getMessageQuery("vl-msg-post", messageData, "unknown");
        String authSignature = getAuthenticationSignature(urlPathName, queryString);

        return String.format("channel=%s\n%s&auth_signature=%s\n%s",
                channelId, queryString, authSignature, messageData);
    }

    /**
     * A message is discarded in WellaNorClient only if it was still in the failed queue; otherwise
     * nothing happens. Queue.remove takes out the first element equal to it.
     */
    public void discardFailedMessage(final WellaNorMessage message) {
        boolean contains = failedOutboundMessageQueue.remove(message);
        if (contains) {
            WellaNorClient.discardFailedMessage(message.id);
        }
    }

    public WellaNorMessage getActiveMessage() {
        return mCurrentMessage;
    }

    /**
     * Returns the live queue, so changes made through it change the recorder's own bookkeeping.
     */
    public Queue<WellaNorMessage> getFailedUploadMessagesQueue() {
        return failedOutboundMessageQueue;
    }

    public Queue<WellaNorMessage> getPendingUploadMessagesQueue() {
        return outboundMessageQueue;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    @Override
    public void messageTimeoutDidExpire(WellaNorMessage message) {
        // Whether the upload is running is read before cancelUpload. A message that was uploading
        // only has its upload cancelled. A message that was not uploading is failed here with code
        // 602, which moves it to the failed queue and notifies the listener.
        boolean messageIsUploading = WellaNorClient.isUploadingMessage(message.id);

        WellaNorClient.cancelUpload(message.id);

        if (!messageIsUploading) {
            onUploadFailed(message.id, 602);
        }
    }

    /*package*/ void onRecordingFailed(final int errorCode) {
        mIsRecording = false;

        // The message is captured now because mCurrentMessage is cleared at the end of this
        // method, and that can happen before the posted runnable runs.
        if (mRecorderEventListener != null) {
            final WellaNorMessage message = mCurrentMessage;
            final WellaNorRecorderEventListener listener = mRecorderEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onRecordingFailed(new WellaNorRecorderException(errorCode),
                            message);
                }
            });
        }

        mCurrentMessage = null;
    }

    /*package*/ void onRecordingFinished() {
        // Finishing the recording does not end the upload. The message stays in the pending queue
        // and the id map until an upload callback removes it.
        mIsRecording = false;

        if (mRecorderEventListener != null) {
            final WellaNorMessage message = mCurrentMessage;
            final WellaNorRecorderEventListener listener = mRecorderEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onRecorderEvent(WellaNorRecorderEvent.FINISH, message);
                }
            });
        }

        mCurrentMessage = null;
    }

    /*package*/ void onRecordingStarted() {
        // The message joins the pending queue only when recording has started, so a recording that
        // fails before this event never enters the queue.
        mIsRecording = true;

        outboundMessageQueue.add(mCurrentMessage);

        if (mRecorderEventListener != null) {
            final WellaNorMessage message = mCurrentMessage;
            final WellaNorRecorderEventListener listener = mRecorderEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onRecorderEvent(WellaNorRecorderEvent.START, message);
                }
            });
        }
    }

    /*package*/ void onUploadConnected(final String messageId) {
        // A connected upload is no longer subject to the timeout. The message stays in the map for
        // its finish or failure event.
        WellaNorMessage message = mWellaNorMessages.get(messageId);
        if (message != null) {
            mTimeoutWheel.cancelTimeout(message);
        }
    }

    /*package*/ void onUploadFailed(final String messageId, final int errorCode) {
        // Removing it from the map makes a repeated finish or failure event for the same id find
        // null, so the message is neither moved nor reported twice.
        final WellaNorMessage message = mWellaNorMessages.remove(messageId);
        mTimeoutWheel.cancelTimeout(message);

        outboundMessageQueue.remove(message);
        if (message != null) {
            failedOutboundMessageQueue.add(message);
        }

        if (mRecorderEventListener != null && message != null) {
            final WellaNorRecorderEventListener listener = mRecorderEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onUploadFailed(new WellaNorRecorderException(errorCode),
                            message);
                }
            });
        }
    }

    /*package*/ void onUploadFinished(final String messageId) {
        // Uses the same lookup as onUploadFailed. On success the message simply leaves the pending
        // queue.
        final WellaNorMessage message = mWellaNorMessages.remove(messageId);
        mTimeoutWheel.cancelTimeout(message);

        outboundMessageQueue.remove(message);

        if (mRecorderEventListener != null && message != null) {
            final WellaNorRecorderEventListener listener = mRecorderEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onRecorderEvent(WellaNorRecorderEvent.UPLOAD_FINISH,
                            message);
                }
            });
        }
    }

    /*package*/ void onUploadStarted(final String messageId) {
        if (mRecorderEventListener != null) {
            // Uses get rather than remove because a finish or failure event is still expected for
            // this id.
            final WellaNorMessage message = mWellaNorMessages.get(messageId);

            if (message != null) {
                final WellaNorRecorderEventListener listener = mRecorderEventListener;
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRecorderEvent(WellaNorRecorderEvent.UPLOAD_START,
                                message);
                    }
                });
            }
        }
    }

    public void resetRecorder() {
        WellaNorClient.resetRecorder();
    }

    public void setMaximumUploadAttempts(int attempts) {
        WellaNorClient.setMaximumUploadAttempts(attempts);
    }

    public void setRecorderEventListener(final WellaNorRecorderEventListener recorderEventListener) {
        mRecorderEventListener = recorderEventListener;
    }

    /**
     * Clamps the value: a negative value becomes 0 (disabled), 1 to 4999 becomes 5000, and larger
     * values are kept. For example, 2000 gives 5000 and 8000 stays 8000. Nothing happens if the
     * clamped value equals the current one.
     */
    public void setUploadTimeout(long timeout) {
        timeout = Math.max(timeout, 0L);
        if (timeout > 0L && timeout < MIN_ACTIVE_TIMEOUT) {
            timeout = MIN_ACTIVE_TIMEOUT;
        }

        if (mTimeoutWheel.timeout != Math.max(0L, timeout)) {
            mTimeoutWheel.timeout = Math.max(0L, timeout);
            if (mTimeoutWheel.timeout > 0L) {
                // Notify the listener of the entries handed back by the wheel, then restart it
                mTimeoutWheel.cancelTimer();
                // Expired entries are reported through the wheel's listener, the same path a
                // normal expiry takes.
                for (MessageTimeoutWheel.Entry entry : mTimeoutWheel.removeExpiredEntries()) {
                    mTimeoutWheel.listener.messageTimeoutDidExpire(entry.message);
                }
                mTimeoutWheel.scheduleTimer();
                return;
            }
            // A zero timeout disables the wheel and drops all pending entries
            mTimeoutWheel.cancelTimer();
            mTimeoutWheel.entries.clear();
        }
    }

    public WellaNorMessage startRecording(final WellaNorChannel channel) {
        return startRecording(channel, new HashMap<String, Object>());
    }

    /**
     * Returns null without recording if a recording is in progress or RECORD_AUDIO is not granted.
     * channel must not be null because its id is read. A null messageData is treated as an empty
     * map.
     */
    public WellaNorMessage startRecording(final WellaNorChannel channel,
            final Map<String,Object> messageData) {
        if (mIsRecording) {
            return null;
        }
        if (!mClient.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            return null;
        }
        mIsRecording = true;

        Map<String,Object> data = (messageData != null) ? messageData : new HashMap<String,Object>();

        // The same id is used for the signed payload, the map key and the startRecord call.
        final String messageId = WellaNorClient.generateUniqueMessageId();
        String mediaServerUrl = mClient.getMediaServerUrl();
        final String messageDataString = getVoiceMessageData(messageId, channel.id, data,
                mediaServerUrl);

        // The S pattern is milliseconds, so the fraction has three digits. For example, 123 ms is
        // written as "123".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mCurrentMessage = new WellaNorMessage();
        mCurrentMessage.id = messageId;
        mCurrentMessage.channel = channel;
        mCurrentMessage.channelId = channel.id;
        mCurrentMessage.type = "voice";
        mCurrentMessage.user = WellaNorClient.getInstance().getCurrentUser();
        // putAll copies the entries, so later changes to the caller's map do not reach the
        // message.
        mCurrentMessage.data.putAll(data);
        // The time is UTC with a literal Z suffix, and createdAt and updatedAt get the same
        // string.
        mCurrentMessage.createdAt = mCurrentMessage.updatedAt = dateFormat.format(new Date());

        mWellaNorMessages.put(messageId, mCurrentMessage);

        // startRecord runs on its own thread. mIsRecording is already true, so another
        // startRecording is refused even before onRecordingStarted.
        mRecorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                WellaNorClient.startRecord(messageId, messageDataString);
            }
        });
        mRecorderThread.start();

        // An entry is added only while a timeout is set. A message recorded while the timeout is 0
        // is never timed out, even if a timeout is set later.
        if (mTimeoutWheel.timeout > 0L) {
            mTimeoutWheel.entries.add(mTimeoutWheel.new Entry(mCurrentMessage));
            mTimeoutWheel.scheduleTimer();
        }

        return mCurrentMessage;
    }

    /**
     * Returns the duration from WellaNorClient and stores it on the current message, or returns 0
     * when not recording. The message stays current until onRecordingFinished or
     * onRecordingFailed.
     */
    public float stopRecording() {
        if (mIsRecording) {
            mIsRecording = false;
            float duration = WellaNorClient.stopRecord();
            mCurrentMessage.duration = duration;

            return duration;
        }
        return 0.0F;
    }

    /**
     * Retries only messages still in the failed queue and returns whether it did. The payload is
     * rebuilt with a fresh timestamp, signature and current media server URL. The message goes
     * back into the id map and pending queue before the upload thread starts, and no timeout entry
     * is added for the retry.
     */
    public boolean uploadFailedMessage(final WellaNorMessage message) {
        boolean contains = failedOutboundMessageQueue.remove(message);

        if (contains) {
            String mediaServerUrl = mClient.getMediaServerUrl();
            final String messageData = getVoiceMessageData(message.id, message.channel.id, message.data, mediaServerUrl);

            mWellaNorMessages.put(message.id, message);
            outboundMessageQueue.add(message);

            // The retry thread replaces whatever thread mRecorderThread last referenced.
            mRecorderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    WellaNorClient.uploadFailedMessage(message.id, messageData);
                }
            });
            mRecorderThread.start();
        }

        return contains;
    }

}
