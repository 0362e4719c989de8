package io.wellanor.wellanorSdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import io.wellanor.wellanorSdk.exceptions.WellaNorApiException;
import io.wellanor.wellanorSdk.exceptions.WellaNorChannelAccessException;
import io.wellanor.wellanorSdk.exceptions.WellaNorChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorChannelSubscriptionException;
import io.wellanor.wellanorSdk.exceptions.WellaNorCreateChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorCreateDirectChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorCreateMessageException;
import io.wellanor.wellanorSdk.exceptions.WellaNorDeleteChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorDeleteMessageException;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.exceptions.WellaNorJoinChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorLoginException;
import io.wellanor.wellanorSdk.exceptions.WellaNorManageChannelAccessException;
import io.wellanor.wellanorSdk.exceptions.WellaNorMessageException;
import io.wellanor.wellanorSdk.exceptions.WellaNorRegistrationException;
import io.wellanor.wellanorSdk.exceptions.WellaNorRemoveChannelUserException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUpdateChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUpdateChannelUserException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUpdateMessageException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUpdateUserException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUserException;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelInvitationCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelRequestCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelSubscriptionCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelUsersEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorConnectionListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorCreateCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorJoinChannelCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorLoginCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorLogoutCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorNotificationRegistrationCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorPasswordResetCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorRegistrationCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorRemoveCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUpdateCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUpdatePermissionsCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUserEventListener;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.chromium.base.ContextUtils;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Public interface for accessing the WellaNor API.
 */
public class WellaNorClient {

    static final String FILE_PREFERENCES = "WellaNorClient.pref";
    static final String PREFERENCE_CACHED_USER = "WellaNorClient.pref.cached_user";
    static final String PREFERENCE_CACHED_TOKEN = "WellaNorClient.pref.cached_token";

    /**
     * The message timestamp lives in a separate preferences file. Because of that,
     * clearCachedSession and Reset never erase it, and it survives logging out and back in.
     */
    private static final String PREFS_MESSAGE_CACHE = "io.wellanor.pusher";
    private static final String PREF_KEY_LAST_MESSAGE = "last_message_received";

    /**
     * These are the client's own tracking values. They differ from the platform SCO extra values,
     * which the receiver below compares with AudioManager's SCO_AUDIO_STATE_* values.
     */
    private static final int BLUETOOTH_SCO_STATE_INVALID = 1;
    private static final int BLUETOOTH_SCO_STATE_CONNECTED = 2;
    private static final int BLUETOOTH_SCO_STATE_DISCONNECTED = 3;

    /**
     * Set only by Initialize and cleared only by Reset. Every static entry point, including the
     * callbacks from native code, goes through it.
     */
    private static WellaNorClient sInstance = null;

    /**
     * Guards both mSessionToken and the API object kept in mApiRequestManager.api. A token change
     * and the API rebuild it causes therefore happen together.
     */
    private final Object mTokenLock = new Object();
    /**
     * Guards mCurrentUser in its getter and setter.
     */
    private final Object mUserLock = new Object();

    private WellaNorConfiguration mConfiguration;
    private SharedPreferences mPreferences;
    private String mSessionToken;
    private Context mContext;
    private WellaNorUser mCurrentUser;
    private BroadcastReceiver mBluetoothScoStateReceiver;
    /**
     * INVALID means no SCO broadcast has been handled yet. Only CONNECTED changes how a later
     * disconnect is treated.
     */
    private int mBluetoothScoState = BLUETOOTH_SCO_STATE_INVALID;
    private ChannelCache mCache;
    private ApiRequestManager mApiRequestManager;
    private PusherManager mPusherManager;
    private WellaNorMessageRecorder mRecorderManager;
    private WellaNorMessagePlayer mPlaybackManager;
    private OptimisticReceiverManager mOptimisticReceiverManager;
    private ProtocolManager mProtocolManager;

    static {
        try {
            System.loadLibrary("voicelayersdk");
        } catch (UnsatisfiedLinkError e) {
            if (WellaNorClient.isRobolectricTest() == false) {
                throw e;
            }
        }
    }

    /**
     * Initializes the {@link WellaNorClient} instance with the specified configuration. If the
     * client is already initialized, this method will do nothing.
     *
     * @param context {@link Context} in which the application is running.
     * @param configuration WellaNor configuration specifying the app ID, app secret key, etc.
     */
    public static void Initialize(Context context, WellaNorConfiguration configuration) throws MalformedURLException {
        // Initialization is one-shot. While an instance exists, later calls return at once and
        // their configuration is ignored, even if it differs. Call Reset first to apply a new
        // configuration.
        if (sInstance == null) {
            // The URL is checked before native init or instance creation. A rejected URL throws
            // MalformedURLException with nothing started and sInstance still null, so the call can
            // be retried.
            if (URLUtil.isValidUrl(configuration.getServerUrl()) == false) {
                throw new MalformedURLException();
            }

            // These two ContextUtils calls run before native init, and both are given only the
            // application context.
            ContextUtils.initApplicationContext(context.getApplicationContext());
            ContextUtils.getApplicationContext();

            // Native init needs the loaded library, so it is skipped under Robolectric, where the
            // load may have failed silently.
            if (!isRobolectricTest()) {
                init(
                        context.getApplicationContext().getPackageName(),
                        context.getCacheDir().getAbsolutePath(),
                        configuration.getServerUrl(),
                        configuration.appId,
                        configuration.appKey,
                        configuration.appSecret);
            }

            // The order matters. sInstance must be set before the two calls below:
            // restoreCachedSession calls connect(), and runOnMainThread and every native callback
            // find the client through sInstance. With the assignment moved later, those paths
            // would see no instance.
            sInstance = new WellaNorClient(context.getApplicationContext(), configuration);
            sInstance.registerBluetoothScoStateListener();
            // Restoring the cached session marks the session active right away, before any server
            // check, and connects. A revoked token only shows up as failures on the first
            // authenticated request.
            sInstance.restoreCachedSession();
        }
    }

    /**
     * Returns true only when a session is active, the payload has both "event" and "data", and
     * WellaNorEvent.create builds an event from them. In every other case it returns false and
     * dispatches nothing, so the caller can handle the message itself.
     */
    public static boolean NotifyReceivedRemoteMessage(RemoteMessage message) {
        if (isUserSessionActive() && isWellaNorMessage(message)) {
            WellaNorEvent event = WellaNorEvent.create(message.getData().get("event"), message.getData().get("data"));
            if (event != null) {
                EventDispatcher.getInstance().dispatch(event);
                return true;
            }
        }

        return false;
    }

    /**
     * Resets the client and clears the cached user session.
     */
    public static void Reset() {
        // Teardown order: the cached user and token are wiped first, then the SCO receiver is
        // unregistered, then the pusher is stopped. Neither the in-memory user nor the optimistic
        // receiver is touched here.
        if (sInstance != null) {
            sInstance.clearCachedSession();
            sInstance.unregisterBluetoothScoStateListener();
            sInstance.getMessagePusher().connection.disconnect();
        }

        // Native release runs even when no instance exists, as long as the process is not a test.
        if (!isRobolectricTest()) {
            release();
        }

        // Cleared last, so the calls above can still reach the instance through sInstance. After
        // this, getInstance throws and every native notify* callback returns early or drops its
        // work.
        sInstance = null;
    }

    /**
     * Initializes the underlying native library.
     *
     * @param packageName Context application package name.
     * @param cacheDir Path to the cache directory.
     * @param serverUrl Base server URL where the WellaNor server can be found.
     * @param appId Application identifier.
     * @param appKey Application key.
     * @param appSecret Application secret.
     */
    private static native void init(String packageName, String cacheDir, String serverUrl, String appId, String appKey, String appSecret);

    private static native void release();

    /**
     * Returns true if the client is init'd and ready for use.
     */
    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Returns true if the Initialize method has been called and an active user session is currently
     * set.
     */
    public static boolean isUserSessionActive() {
        // True only when an instance exists and a user is set. Both login paths and
        // restoreCachedSession set the user, and clearCurrentUser and Reset end it.
        return isInitialized() && sInstance.mCurrentUser != null;
    }

    /**
     * Indicates whether the current network is connected or connecting.
     *
     * @param context {@link Context} in which the client is using.
     * @return True if connected, false otherwise.
     */
    static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when there is no network, which counts as unavailable.
        // A network that is still connecting counts as available.
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * Indicates whether the WellaNorClient is running within a Robolectric test.
     *
     * @return True if running against Robolectric library.
     */
    private static boolean isRobolectricTest() {
        // Android runtimes report "Dalvik" as java.vm.name, ART included. Any other VM, such as a
        // desktop JVM running Robolectric, counts as a test, which skips native init and release
        // and tolerates the missing library.
        return !"Dalvik".equals(System.getProperty("java.vm.name"));
    }

    /**
     * Construct a new {@link WellaNorClient} instance.
     */
    WellaNorClient(Context context, WellaNorConfiguration configuration) {
        // Only the application context is kept, so the long-lived singleton never holds an
        // activity. The constructor normalizes the context again even though Initialize already
        // passes the application context.
        mContext = context.getApplicationContext();
        // This MODE_PRIVATE file holds the cached user JSON and token under the two
        // PREFERENCE_CACHED_* keys.
        mPreferences = mContext.getSharedPreferences(FILE_PREFERENCES, Context.MODE_PRIVATE);

        mConfiguration = configuration;
        // Each manager below receives this client, not sInstance. This lets them be built inside
        // the constructor, before Initialize stores the instance.
        mCache = new ChannelCache(mContext);
        mApiRequestManager = new ApiRequestManager(configuration);
        mPusherManager = new PusherManager(this);
        mRecorderManager = new WellaNorMessageRecorder(this);
        mPlaybackManager = new WellaNorMessagePlayer(this);
        mOptimisticReceiverManager = new OptimisticReceiverManager(this);
        mProtocolManager = new ProtocolManager(this);
        // The optimistic receiver manager is added to the protocol manager's listener list at
        // most once. notifyQuicIsAvailable calls every entry in that list, so a duplicate entry
        // would be notified twice per change.
        if (!mProtocolManager.listeners.contains(mOptimisticReceiverManager)) {
            mProtocolManager.listeners.add(mOptimisticReceiverManager);
        }
    }

    /**
     * Native controls for the optimistic receiver, which streams message audio before upload
     * completes. They need the library loaded.
     */
    native static void connectNativeOptimisticReceiver();
    native static void disconnectNativeOptimisticReceiver();
    static native void sendOptimisticReceiverCommand(String command);
    static native void didStartReceivingOptimisticMessageData(String messageId);
    static native void didReceiveOptimisticMessageData(String messageId, byte[] data, int length);
    static native void didFinishReceivingOptimisticMessageData(String messageId);

    /**
     * Indicates whether the specified message is a WellaNor message sent via GCM.
     *
     * @param message WellaNor message sent via GCM.
     * @return True if the RemoteMessage GCM is a WellaNor message.
     */
    public static boolean isWellaNorMessage(RemoteMessage message) {
        // A message counts as WellaNor's only when the payload is non-null and has both the
        // "event" and "data" keys. A payload with just one of them is rejected.
        Map<String, String> payload = message.getData();
        return (payload != null && payload.containsKey("event") && payload.containsKey("data"));
    }

    /**
     * Gets the {@link WellaNorMessagePlayer} associated with the client.
     *
     * @return Instance of the WellaNorMessagePlayer.
     */
    public WellaNorMessagePlayer getMessagePlayer() { return mPlaybackManager; }

    /**
     * Native playback and transfer controls. The player, recorder and upload outcomes come back
     * through the notify*Event methods below.
     */
    static native void startPlay(String messageId, String uri);
    static native void pausePlay();
    static native void resumePlay();
    static native void stopPlay();
    static native void setMaximumDownloadAttempts(int value);
    static native void uploadFailedMessage(String  messageId, String channelId);
    static native void discardFailedMessage(String  messageId);
    static native void cancelUpload(String  messageId);
    static native boolean isUploadingMessage(String  messageId);

    /**
     * Returns a signed JWT string, called from native code.
     */
    private static String signJwt() {
        return getInstance().getRequestManager().createJwt();
    }

    /**
     * Acquires an instance of the WellaNorClient to perform operations. Initialize must
     * be called before this method is used.
     *
     * @return The current instance
     */
    public static WellaNorClient getInstance() {
        // Throws an unchecked exception rather than returning null, so a call before Initialize or
        // after Reset fails at the call site.
        if (sInstance == null) {
            throw new RuntimeException("WellaNorClient must be initialized before use by calling WellaNorClient.Initialize.");
        }
        return sInstance;
    }

    /**
     * startRecord takes the message and channel IDs up front. stopRecord returns a float, which
     * the recorder receives from native code.
     */
    static native void startRecord(String messageId, String channelId);
    static native float stopRecord();
    static native void resetRecorder();
    static native void setAudioPlaybackStream(int stream);
    static native void setMaximumUploadAttempts(int value);

    /**
     * Gets the {@link WellaNorMessageRecorder} associated with the client.
     *
     * @return Instance of the WellaNorMessageRecorder.
     */
    public WellaNorMessageRecorder getMessageRecorder() { return mRecorderManager; }

    /**
     * Native QUIC controls. enableNativeQuicSupport needs a non-empty server URL, so it is called
     * only through setNativeQuicSupportEnabled.
     */
    static native void enableNativeQuicSupport(String quicMediaServerUrl);
    static native void disableNativeQuicSupport();
    static native void startPingingQuicServer();
    static native void stopPingingQuicServer();

    /**
     * Disabling always reaches native code. Enabling does nothing when the configuration has no
     * QUIC server URL, either null or empty, so native code is never enabled with a blank URL.
     */
    void setNativeQuicSupportEnabled(boolean enabled) {
        if (!enabled) {
            disableNativeQuicSupport();
        } else if (!TextUtils.isEmpty(mConfiguration.getQuicServerUrl())) {
            enableNativeQuicSupport(mConfiguration.getQuicServerUrl());
        }
    }

    /**
     * Posts the runnable to the main thread while a user session is active.
     */
    static void runOnMainThread(Runnable runnable) {
        // The runnable is dropped silently when no session is active. A new Handler is made on the
        // main looper for each call, so posts from any thread run in order on the main thread.
        if (isUserSessionActive()) {
            new Handler(getInstance().mContext.getMainLooper()).post(runnable);
        }
    }

    /**
     * Posts the runnable to the main thread with a delay while a user session is active.
     */
    static void runOnMainThreadWithDelay(Runnable runnable, long delayMillis) {
        // Same session gate as runOnMainThread. A runnable posted with a delay still runs after a
        // later logout, because only the posting is checked.
        if (isUserSessionActive()) {
            new Handler(getInstance().mContext.getMainLooper()).postDelayed(runnable, delayMillis);
        }
    }

    /**
     * Native code calls this when the optimistic receiver starts connecting. Only a receiver of
     * type PreStreamReceiver reacts; any other receiver type is ignored. The attempt counter goes up once per connect
     * attempt and is set back to 0 on a successful connect.
     */
    private static void notifyOptimisticReceiverDidBeginConnecting() {
        OptimisticReceiver receiver = getInstance().getOptimisticReceiver().receiver;
        if (receiver != null && receiver instanceof PreStreamReceiver) {
            PreStreamReceiver streamReceiver = (PreStreamReceiver) receiver;
            streamReceiver.state.set(WellaNorConnectionState.CONNECTING);
            streamReceiver.applyFilter();
            streamReceiver.connectAttempts++;
            streamReceiver.reconnectAtOnce = false;
        }
    }

    /**
     * Native code calls this when disconnecting starts. The state is moved to DISCONNECTING, and
     * the keep-alive is stopped.
     */
    private static void notifyOptimisticReceiverDidBeginDisconnecting() {
        OptimisticReceiver receiver = getInstance().getOptimisticReceiver().receiver;
        if (receiver != null && receiver instanceof PreStreamReceiver) {
            PreStreamReceiver streamReceiver = (PreStreamReceiver) receiver;
            streamReceiver.state.set(WellaNorConnectionState.DISCONNECTING);
            streamReceiver.applyFilter();
            streamReceiver.keepAlive.stop();
        }
    }

    /**
     * After a successful connect, the keep-alive's ping is posted on its handler to run in 9000
     * ms (9 s). The attempt counter goes back to 0, so the count starts fresh from the next
     * connect attempt.
     */
    private static void notifyOptimisticReceiverDidConnect() {
        OptimisticReceiver receiver = getInstance().getOptimisticReceiver().receiver;
        if (receiver != null && receiver instanceof PreStreamReceiver) {
            PreStreamReceiver streamReceiver = (PreStreamReceiver) receiver;
            streamReceiver.state.set(WellaNorConnectionState.CONNECTED);
            streamReceiver.applyFilter();
            KeepAlive keepAlive = streamReceiver.keepAlive;
            keepAlive.handler.postDelayed(keepAlive.ping, 9000L);
            streamReceiver.connectAttempts = 0;
        }
    }

    /**
     * The native disconnect code is passed unchanged to the receiver. Its meaning is decided
     * there.
     */
    private static void notifyOptimisticReceiverDidDisconnect(int code) {
        OptimisticReceiver receiver = getInstance().getOptimisticReceiver().receiver;
        if (receiver != null && receiver instanceof PreStreamReceiver) {
            ((PreStreamReceiver) receiver).onDisconnected(code);
        }
    }

    /**
     * Raw stream bytes from native code go unchanged to the receiver, and only when it is of type
     * PreStreamReceiver.
     */
    private static void notifyOptimisticReceiverDidReceiveData(byte[] data) {
        OptimisticReceiver receiver = getInstance().getOptimisticReceiver().receiver;
        if (receiver != null && receiver instanceof PreStreamReceiver) {
            ((PreStreamReceiver) receiver).onData(data);
        }
    }

    private static void notifyOptimisticReceiverDidReceiveMessage(String text) {
        OptimisticReceiver receiver = getInstance().getOptimisticReceiver().receiver;
        if (receiver != null && receiver instanceof PreStreamReceiver) {
            PreStreamReceiver streamReceiver = (PreStreamReceiver) receiver;
            // Text that WellaNorEvent.parse cannot parse returns null, and it is still passed on to
            // onText(text). Only a parsed "pong", in any letter case, is held back.
            WellaNorEvent event = WellaNorEvent.parse(text);
            // A pong answers the keep-alive ping and is not passed on.
            if (event != null && "pong".equalsIgnoreCase(event.name)) {
                streamReceiver.keepAlive.pingPending = false;
                return;
            }
            streamReceiver.onText(text);
        }
    }

    /**
     * Native playback codes: 1 started, 2 finished, 3 paused, 4 resumed, 5 interrupted, 6
     * interruption ended, 7 download requested, 8 download started, 9 download finished. Any other
     * value counts as a failure and goes to onPlaybackFailed as the error code. Listeners always
     * run on the main thread, and only while a session is active.
     */
    private static void notifyPlayerEvent(final String messageId, final int event) {
        if (!isInitialized()) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                WellaNorClient client = WellaNorClient.getInstance();
                switch (event) {
                    case 1:
                        client.getMessagePlayer().onPlaybackStarted(messageId);
                        return;
                    case 2:
                        client.getMessagePlayer().onPlaybackFinished(messageId);
                        return;
                    case 3:
                        client.getMessagePlayer().onPlaybackPaused(messageId);
                        return;
                    case 4:
                        client.getMessagePlayer().onPlaybackResumed(messageId);
                        return;
                    case 5:
                        client.getMessagePlayer().onPlaybackInterrupted(messageId);
                        return;
                    case 6:
                        client.getMessagePlayer().onPlaybackInterruptionEnded(messageId);
                        return;
                    case 7:
                        client.getMessagePlayer().onDownloadRequested(messageId);
                        return;
                    case 8:
                        client.getMessagePlayer().onDownloadStarted(messageId);
                        return;
                    case 9:
                        client.getMessagePlayer().onDownloadFinished(messageId);
                        return;
                    // The default branch also catches 0 and negative codes, so native code must
                    // use only 1 to 9 for events that are not failures.
                    default:
                        client.getMessagePlayer().onPlaybackFailed(messageId, event);
                        return;
                }
            }
        });
    }

    /**
     * Player state updates from native code are ignored.
     */
    private static void notifyPlayerState(String state) {}

    /**
     * Native code reports QUIC as reachable. Work happens only when the protocol is not already
     * QUIC (Protocol.e): native QUIC is enabled and each listener is told. A repeat report with no
     * change does nothing.
     */
    private static void notifyQuicIsAvailable() {
        if (!isInitialized()) {
            return;
        }
        ProtocolManager protocolManager = getInstance().getProtocolManager();
        if (protocolManager.protocol != Protocol.e) {
            protocolManager.protocol = Protocol.e;
            protocolManager.client.setNativeQuicSupportEnabled(true);
            for (ProtocolManager.Listener listener : protocolManager.listeners) {
                listener.onProtocolChanged(protocolManager.protocol);
            }
        }
    }

    /**
     * QUIC is reported unreachable. The protocol manager's useFallback() handles the change.
     */
    private static void notifyQuicIsUnavailable() {
        if (!isInitialized()) {
            return;
        }
        getInstance().getProtocolManager().useFallback();
    }

    /**
     * Recorder codes: 1 recording started, 2 recording finished, and any other value goes to
     * onRecordingFailed as the error code. Delivery is on the main thread and only while a session
     * is active.
     */
    private static void notifyRecorderEvent(String messageId, final int event) {
        if (!isInitialized()) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                WellaNorClient client = WellaNorClient.getInstance();
                switch (event) {
                    case 1:
                        client.getMessageRecorder().onRecordingStarted();
                        return;
                    case 2:
                        client.getMessageRecorder().onRecordingFinished();
                        return;
                    default:
                        client.getMessageRecorder().onRecordingFailed(event);
                        return;
                }
            }
        });
    }

    /**
     * Upload codes: 1 started, 2 connected, 3 finished, and any other value goes to onUploadFailed
     * with the message ID and the code.
     */
    private static void notifyUploadEvent(final String messageId, final int event) {
        if (!isInitialized()) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                WellaNorClient client = WellaNorClient.getInstance();
                switch (event) {
                    case 1:
                        client.getMessageRecorder().onUploadStarted(messageId);
                        return;
                    case 2:
                        client.getMessageRecorder().onUploadConnected(messageId);
                        return;
                    case 3:
                        client.getMessageRecorder().onUploadFinished(messageId);
                        return;
                    default:
                        client.getMessageRecorder().onUploadFailed(messageId, event);
                        return;
                }
            }
        });
    }

    /**
     * Gets the {@link l} associated with the client.
     *
     * @return Instance of the l.
     */
    PusherManager getMessagePusher() {
        return mPusherManager;
    }

    /**
     * Gets the {@link i} associated with the client.
     *
     * @return Instance of the i.
     */
    OptimisticReceiverManager getOptimisticReceiver() {
        return mOptimisticReceiverManager;
    }

    /**
     * Gets the {@link k} associated with the client.
     *
     * @return Instance of the k.
     */
    ProtocolManager getProtocolManager() {
        return mProtocolManager;
    }

    /**
     * Gets the {@link n} that manages requests to the API.
     *
     * @return Instance of n.
     */
    ApiRequestManager getRequestManager() {
        return mApiRequestManager;
    }

    /**
     * Generates a unique message ID for sending to the server when creating a new message.
     *
     * @return Random lowercase UUID string.
     */
    static String generateUniqueMessageId() {
        // This is a random version-4 UUID in the 8-4-4-4-12 hex form, 36 characters long, for
        // example 0f8fad5b-d9cb-469f-a165-70867728950e. The server receives it as the message ID.
        return UUID.randomUUID().toString().toLowerCase();
    }

    /**
     * Gets the {@link d} for performing API calls.
     *
     * @return Instance of d.
     */
    private WellaNorApi getApi() {
        // The read happens under the token lock, so callers never get the API object while
        // setSessionToken or setSubDomain is replacing it.
        synchronized (mTokenLock) {
            return mApiRequestManager.api;
        }
    }

    /**
     * Gets the {@link b} in which objects are cached.
     *
     * @return Instance of the cache.
     */
    private ChannelCache getCache() {
        return mCache;
    }

    /**
     * Gets the 'create' channel parameters that can be passed to the API.
     *
     * @param name Name of the channel.
     * @param traits Channel traits.
     * @return Map of values.
     */
    private static Map<String, Object> getCreateChannelParams(String name, EnumSet<WellaNorChannel.WellaNorChannelTrait> traits) {
        // Traits map onto three fields. PUBLIC sets "public", MANAGED sets "managed", and
        // BROADCAST selects type "broadcast"; without BROADCAST the type is "communication". For
        // example, EnumSet.of(PUBLIC, BROADCAST) sends public=true, managed=false, type=broadcast.
        // An empty set sends both flags false with "communication". traits must not be null.
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("public", traits.contains(WellaNorChannel.WellaNorChannelTrait.PUBLIC));
        params.put("managed", traits.contains(WellaNorChannel.WellaNorChannelTrait.MANAGED));
        params.put("type", traits.contains(WellaNorChannel.WellaNorChannelTrait.BROADCAST) ? "broadcast" : "communication");

        return params;
    }

    /**
     * Gets the registration parameters that can be passed to the API.
     *
     * @param name User's name.
     * @param email User's email.
     * @param password User's password.
     * @return Map of values,
     */
    private static Map<String, String> getRegistrationParams(String name, String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("email", email);
        params.put("password", password);
        // The confirmation is always the same password, so a server-side confirmation check always
        // passes here.
        params.put("password_confirmation", password);

        return params;
    }

    /**
     * Indicates whether the application package has been granted the specified permission.
     *
     * @param permission Permission to check.
     * @return True if permission is granted.
     */
    boolean isPermissionGranted(String permission) {
        // The check is against this app's own package, not the calling process.
        PackageManager pm = mContext.getPackageManager();
        return pm.checkPermission(permission, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the {@link l} and connects to the WellaNor servers.
     */
    public void connect() {
        // The pusher always starts. The optimistic receiver starts only when audio pre-streaming
        // is enabled in the configuration, which setAudioPreStreamEnabled can change at run time.
        getMessagePusher().connection.connect();
        final WellaNorConfiguration configuration = getConfiguration();
        if (configuration.isAudioPreStreamEnabled) {
            getOptimisticReceiver().start();
        }
    }

    /**
     * Stops the {@link l} and disconnects from the WellaNor servers.
     */
    public void disconnect() {
        // Shutdown runs in this order: optimistic receiver, pusher, the protocol manager's
        // device-state receiver, then native QUIC pinging.
        getOptimisticReceiver().stop();
        getMessagePusher().connection.disconnect();

        final ProtocolManager protocolManager = getProtocolManager();
        WellaNorDeviceStateReceiver deviceStateReceiver = protocolManager.deviceStateReceiver;
        Context context = protocolManager.client.getContext();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // That exception is swallowed so disconnect can run more than once, or before any
            // connect.
            context.unregisterReceiver(deviceStateReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered.
        }
        stopPingingQuicServer();
    }

    /**
     * Gets the server URL of the Quic media server.
     *
     * @return URL of the quic media server.
     */
    String getQuicMediaServerUrl() {
        return mConfiguration.getQuicServerUrl();
    }

    /**
     * Gets the server URL of the media server.
     *
     * @return URL of the media server.
     */
    String getMediaServerUrl() {
        return mConfiguration.getServerUrl();
    }

    /**
     * Gets the {@link Context} in which the client is running.
     *
     * @return The current instance of the context.
     */
    Context getContext() { return  mContext; }

    /**
     * Gets the configuration for the client.
     *
     * @return Instance of WellaNorConfiguration.
     */
    public WellaNorConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Gets the client's current connection state.
     *
     * @return WellaNorConnectionState
     */
    public WellaNorConnectionState getConnectionState() { return mPusherManager.connection.getState(); }

    /**
     * Gets the {@link WellaNorUser} representing the current session that is active. If no
     * session is active, null is returned.
     *
     * @return Instance of the current user, or null.
     */
    public WellaNorUser getCurrentUser() {
        // The user lock keeps the read from seeing a half-written update made on another thread.
        synchronized (mUserLock) {
            return mCurrentUser;
        }
    }

    /**
     * Sets the specified user as the current session that is active.
     *
     * @param user WellaNorUser instance authenticated in a session.
     */
    private void setCurrentUser(WellaNorUser user) {
        synchronized (mUserLock) {
            mCurrentUser = user;
        }
    }

    /**
     * The in-memory user is replaced, and the user is re-cached with the token that is already
     * current. The token itself does not change.
     */
    private void updateCurrentUser(WellaNorUser user) {
        setCurrentUser(user);
        cacheSession(user, getSessionToken());
    }

    /**
     * Sets the session token that is used to make authenticated calls.
     *
     * @param token Session token.
     */
    private void setSessionToken(String token) {
        // The token and the rebuilt API change together under the lock. The flag loggingEnabled
        // picks between the two builders createLoggingApi() and createApi(). A null token is
        // accepted, and clearCurrentUser uses that to drop authentication.
        synchronized (mTokenLock) {
            mSessionToken = token;
            mApiRequestManager.token = token;
            mApiRequestManager.api = mApiRequestManager.loggingEnabled ? mApiRequestManager.createLoggingApi() : mApiRequestManager.createApi();
        }
    }

    /**
     * Gets the session token that is used to make authenticated calls.
     *
     * @return Session token.
     */
    public String getSessionToken() {
        synchronized (mTokenLock) {
            return mSessionToken;
        }
    }

    /**
     * Caches the current user session in the client's shared preferences.
     *
     * @param user WellaNorUser instance authenticated in a session.
     * @param token Session token.
     */
    private void cacheSession(WellaNorUser user, String token) {
        // With noPersistentSession set, nothing is written, and restoreCachedSession reads nothing
        // either. The user is stored as Gson JSON next to its token, and apply() writes to disk
        // asynchronously.
        if (!mConfiguration.noPersistentSession) {
            mPreferences.edit()
                    .putString(PREFERENCE_CACHED_USER, new Gson().toJson(user))
                    .putString(PREFERENCE_CACHED_TOKEN, token)
                    .apply();
        }
    }

    /**
     * Clears the cached user session in the client's shared preferences.
     */
    private void clearCachedSession() {
        // The cache is wiped whether or not noPersistentSession is set, so switching that flag on
        // still clears an old session.
        mPreferences.edit().remove(PREFERENCE_CACHED_USER).remove(PREFERENCE_CACHED_TOKEN).apply();
    }

    /**
     * Initializes the current user session and connects to the realtime communication servers, then
     * caches the session in the client's shared preferences.
     *
     * @param user WellaNorUser instance authenticated in a session.
     * @param token Session token.
     */
    private void initUserSession(WellaNorUser user, String token) {
        // User and token are set before connect() so the connection starts with an active session.
        // The session is cached first, so a restart after this point restores the same user.
        setCurrentUser(user);
        setSessionToken(token);
        cacheSession(user, token);

        connect();
    }

    /**
     * Restores a cached user session, if possible, and connects to the realtime communication servers.
     */
    private void restoreCachedSession() {
        // Both keys must be present. A cached user without a token, or a token without a user, is
        // ignored and leaves the client logged out. Nothing is checked against the server.
        if (!mConfiguration.noPersistentSession) {
            String cachedUser = mPreferences.getString(PREFERENCE_CACHED_USER, null);
            String cachedToken = mPreferences.getString(PREFERENCE_CACHED_TOKEN, null);
            if (cachedUser != null && cachedToken != null) {
                setCurrentUser(new Gson().fromJson(cachedUser, WellaNorUser.class));
                setSessionToken(cachedToken);

                connect();
            }
        }
    }

    /**
     * Caches the last received message's timestamp.
     *
     * @param timestamp The timestamp of the last message received.
     */
    void cacheMessageTimestamp(long timestamp) {
        // The stored value only moves forward. With 1000 stored, passing 900 or 1000 keeps 1000,
        // and passing 1200 stores 1200.
        if (timestamp > getCachedMessageTimestamp()) {
            mContext.getSharedPreferences(PREFS_MESSAGE_CACHE, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(PREF_KEY_LAST_MESSAGE, timestamp)
                    .apply();
        }
    }

    /**
     * Caches the last received message's timestamp.
     *
     * @param message Message instance.
     */
    void cacheMessageTimestamp(WellaNorMessage message) {
        // The message's createdAt string goes through DateUtil.parse to get the long that is compared
        // with the stored value.
        cacheMessageTimestamp(DateUtil.parse(message.createdAt));
    }

    /**
     * Gets the timestamp of the last message that was received.
     *
     * @return Last message received.
     */
    long getCachedMessageTimestamp() {
        // Defaults to 0 when nothing is stored, so the first positive timestamp always gets
        // stored.
        return mContext.getSharedPreferences(PREFS_MESSAGE_CACHE, Context.MODE_PRIVATE)
                .getLong(PREF_KEY_LAST_MESSAGE, 0);
    }

    /**
     * No receiver is registered below API 14, on a device with no Bluetooth adapter, or when the
     * app lacks either BLUETOOTH or MODIFY_AUDIO_SETTINGS. In those cases
     * mBluetoothScoStateReceiver stays null and unregistering does nothing.
     */
    private void registerBluetoothScoStateListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }

        int bluetoothPermission = mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        int modifyAudioPermission = mContext.checkCallingOrSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        if (bluetoothPermission == PackageManager.PERMISSION_GRANTED && modifyAudioPermission == PackageManager.PERMISSION_GRANTED) {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

            mBluetoothScoStateReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {

                    // The platform SCO extra is connected or disconnected. A broadcast
                    // without the extra defaults to disconnected and so counts as a disconnect.
                    // Other values, such as connecting or error, are ignored.
                    int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);

                    // Connecting an SCO headset always resets the recorder so recording switches
                    // to the new audio route.
                    if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        resetRecorder();
                        mBluetoothScoState = BLUETOOTH_SCO_STATE_CONNECTED;
                    } else if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        // A disconnect resets the recorder only after a connect has been seen. A
                        // disconnected report with no connect before it, such as the state
                        // delivered on registering, leaves recording alone.
                        if (mBluetoothScoState == BLUETOOTH_SCO_STATE_CONNECTED) { resetRecorder(); }
                        mBluetoothScoState = BLUETOOTH_SCO_STATE_DISCONNECTED;
                    }
                }
            };

            mContext.registerReceiver(mBluetoothScoStateReceiver, intentFilter);
        }
    }

    /**
     * The field is nulled after unregistering, so a second call, for example a repeated Reset,
     * never unregisters the same receiver twice, which would throw.
     */
    private void unregisterBluetoothScoStateListener() {
        if (mBluetoothScoStateReceiver != null) {
            mContext.unregisterReceiver(mBluetoothScoStateReceiver);
            mBluetoothScoStateReceiver = null;
        }
    }

    /**
     * Gets metadata about the WellaNor application's subscription details.
     *
     * @return Application details.
     */
    public WellaNorAppDetails getAppDetails() throws WellaNorException {
        // The synchronous variants block on the network through execute(), so they must run off
        // the main thread. A non-2xx response throws the operation's own exception type. An I/O
        // failure is wrapped in WellaNorException.
        try {
            Response<WellaNorAppDetails> response = getApi().getAppDetails().execute();
            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets metadata about the WellaNor application's subscription details.
     *
     * @param callback Callback in which to receive the response from the server.
     */
    public void getAppDetails(final WellaNorFetchCallback<WellaNorAppDetails> callback) {
        // The asynchronous variants always accept a null callback, on every outcome. Success gives
        // (body, null), an HTTP error gives (null, exception built from the response), and a
        // transport failure gives (null, WellaNorException).
        getApi().getAppDetails().enqueue(new Callback<WellaNorAppDetails>() {
            @Override
            public void onResponse(Response<WellaNorAppDetails> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onFetchComplete(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets metadata about the specified channel with the associated channel ID.
     *
     * @param channelId Channel ID to fetch metadata for.
     * @return Registered channel instance.
     */
    public WellaNorChannel getChannel(String channelId) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().getChannel(channelId).execute();
            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets metadata about the specified channel with the associated channel ID.
     *
     * @param channelId Channel ID to fetch metadata for.
     * @param callback Callback in which to receive the response from the server.
     */
    public void getChannel(String channelId, final WellaNorFetchCallback<WellaNorChannel> callback) {
        getApi().getChannel(channelId).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onFetchComplete(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets the channels that the current user belongs to. The returned channels are cached.
     *
     * @param page Page number.
     * @param perPage Number of channels to fetch per page.
     * @return Paginated response containing the channels the user belongs to.
     */
    public PaginatedResponse<List<WellaNorChannel>> getChannels(int page, int perPage) throws WellaNorException {
        try {
            Response<List<WellaNorChannel>> response = getApi().getChannels(page, perPage).execute();
            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }

            // The page is cached on the calling thread. An IOException from the cache write is
            // wrapped in WellaNorException even though the request itself succeeded.
            mCache.put(response.body());

            return new PaginatedResponse<>(response);
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets the channels that the current user belongs to. The returned channels are cached in
     * the background.
     *
     * @param page Page number.
     * @param perPage Number of channels to fetch per page.
     * @param callback Callback in which to receive the response from the server.
     */
    public void getChannels(int page, int perPage, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannel>>> callback) {
        getApi().getChannels(page, perPage).enqueue(new Callback<List<WellaNorChannel>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannel>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // Caching runs in an AsyncTask, and its IOExceptions are ignored. The callback
                    // fires without waiting for the cache write, so lookups right after it may
                    // still miss these channels.
                    new CacheChannelsTask(mCache, response.body()).execute();

                    if (callback != null) {
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets the public channels on the server.
     *
     * @param page Page number.
     * @param perPage Number of public channels to fetch per page.
     * @return Paginated response containing the public channels.
     */
    public PaginatedResponse<List<WellaNorChannel>> getPublicChannels(int page, int perPage) throws WellaNorException {
        try {
            Response<List<WellaNorChannel>> response = getApi().getPublicChannels(page, perPage).execute();
            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }

            return new PaginatedResponse<>(response);
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets the public channels on the server.
     *
     * @param page Page number.
     * @param perPage Number of public channels to fetch per page.
     * @param callback Callback in which to receive the response from the server.
     */
    public void getPublicChannels(int page, int perPage, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannel>>> callback) {
        getApi().getPublicChannels(page, perPage).enqueue(new Callback<List<WellaNorChannel>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannel>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets the channels that the current user has been invited to.
     *
     * @param page Page number.
     * @param perPage Number of channels to fetch per page.
     * @return Paginated response containing the channels the user has been invited to.
     */
    public PaginatedResponse<List<WellaNorChannel>> getInvitedChannels(int page, int perPage) throws WellaNorException {
        try {
            Response<List<WellaNorChannel>> response = getApi().getInvitedChannels(page, perPage).execute();
            if (!response.isSuccess()) {
                // Failures when listing invited or requested channels are reported as
                // WellaNorChannelException, not WellaNorApiException.
                throw new WellaNorChannelException(response);
            }

            return new PaginatedResponse<>(response);
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets the channels that the current user has been invited to.
     *
     * @param page Page number.
     * @param perPage Number of channels to fetch per page.
     * @param callback Callback in which to receive the response from the server.
     */
    public void getInvitedChannels(int page, int perPage, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannel>>> callback) {
        getApi().getInvitedChannels(page, perPage).enqueue(new Callback<List<WellaNorChannel>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannel>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorChannelException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets the channels that the current user has requested to join.
     *
     * @param page Page number.
     * @param perPage Number of channels to fetch per page.
     * @return Paginated response containing the channels the user has requested.
     */
    public PaginatedResponse<List<WellaNorChannel>> getRequestedChannels(int page, int perPage) throws WellaNorException {
        try {
            Response<List<WellaNorChannel>> response = getApi().getRequestedChannels(page, perPage).execute();
            if (!response.isSuccess()) {
                throw new WellaNorChannelException(response);
            }

            return new PaginatedResponse<>(response);
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets the channels that the current user has requested to join.
     *
     * @param page Page number.
     * @param perPage Number of channels to fetch per page.
     * @param callback Callback in which to receive the response from the server.
     */
    public void getRequestedChannels(int page, int perPage, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannel>>> callback) {
        getApi().getRequestedChannels(page, perPage).enqueue(new Callback<List<WellaNorChannel>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannel>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorChannelException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Creates a new channel with the specified name and traits.
     *
     * @param name Name of the channel to create.
     * @param traits Channel traits.
     * @param callback Callback in which to receive the response from the server.
     */
    public void createChannel(String name, EnumSet<WellaNorChannel.WellaNorChannelTrait> traits, final WellaNorCreateCallback<WellaNorChannel> callback) {
        getApi().createChannel(getCreateChannelParams(name, traits)).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCreateComplete(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onCreateComplete(null, new WellaNorCreateChannelException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onCreateComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Creates a new channel with the specified name and traits.
     *
     * @param name Name of the channel to create.
     * @param traits Channel traits.
     * @return Metadata associated with the created channel.
     */
    public WellaNorChannel createChannel(String name, EnumSet<WellaNorChannel.WellaNorChannelTrait> traits) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().createChannel(getCreateChannelParams(name, traits)).execute();
            if (!response.isSuccess()) {
                throw new WellaNorCreateChannelException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Creates a new direct channel with the specified user.
     *
     * @param user User to create a channel with.
     * @param callback Callback in which to receive the response from the server.
     */
    public void createDirectChannel(WellaNorUser user, final WellaNorCreateCallback<WellaNorChannel> callback) {
        // Only user.id is sent, so user must be non-null with an ID.
        getApi().createDirectChannel(user.id).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCreateComplete(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onCreateComplete(null, new WellaNorCreateDirectChannelException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onCreateComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Creates a new direct channel with the specified user.
     *
     * @param user User to create a channel with.
     * @return Metadata associated with the created direct channel.
     */
    public WellaNorChannel createDirectChannel(WellaNorUser user) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().createDirectChannel(user.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorCreateDirectChannelException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Updates the channel with the specified parameters.
     *
     * @param channel Channel instance to modify.
     * @param params Parameters to update in the channel.
     * @param callback Callback in which to receive the response from the server.
     */
    void updateChannel(WellaNorChannel channel, Map<String, Object> params, final WellaNorUpdateCallback<WellaNorChannel> callback) {
        getApi().updateChannel(channel.id, params).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onUpdateComplete(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onUpdateComplete(null, new WellaNorUpdateChannelException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Updates the channel with the specified parameters.
     *
     * @param channel Channel instance to modify.
     * @param params Parameters to update in the channel.
     * @return Channel instance updated on the server.
     */
    WellaNorChannel updateChannel(WellaNorChannel channel, Map<String, Object> params) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().updateChannel(channel.id, params).execute();
            if (!response.isSuccess()) {
                throw new WellaNorUpdateChannelException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Deletes the specified channel.
     *
     * @param channel Channel instance to delete.
     * @param callback Callback in which to receive the response from the server.
     */
    void removeChannel(final WellaNorChannel channel, final WellaNorRemoveCallback<WellaNorChannel> callback) {
        getApi().deleteChannel(channel.id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        // A delete response has no body, so the callback receives the channel that
                        // was passed in.
                        callback.onRemoveCompleted(channel, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onRemoveCompleted(null, new WellaNorDeleteChannelException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onRemoveCompleted(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Deletes the specified channel.
     *
     * @param channel Channel instance to delete.
     */
    void removeChannel(WellaNorChannel channel) throws WellaNorException {
        try {
            Response<Void> response = getApi().deleteChannel(channel.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorDeleteChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Requests to join the specified channel.
     *
     * @param channel Channel to join.
     * @param callback Callback in which to receive the response from the server.
     */
    void requestToJoinChannel(WellaNorChannel channel, final WellaNorChannelRequestCallback callback) {
        getApi().requestToJoinChannel(channel.id).enqueue(new Callback<WellaNorChannelUser>() {
            @Override
            public void onResponse(Response<WellaNorChannelUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onChannelRequestCompleted(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onChannelRequestCompleted(null, new WellaNorChannelException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onChannelRequestCompleted(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Requests to join the specified channel.
     *
     * @param channel Channel to join.
     * @return Association between the user and channel.
     */
    WellaNorChannelUser requestToJoinChannel(WellaNorChannel channel) throws WellaNorException {
        try {
            Response<WellaNorChannelUser> response = getApi().requestToJoinChannel(channel.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorChannelException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Accepts the specified user's request to join the channel.
     *
     * @param channel Channel the user asked to join.
     * @param user User whose request is accepted.
     * @param callback Callback in which to receive the response from the server.
     */
    void acceptUserRequestForChannel(WellaNorChannel channel, WellaNorUser user, final WellaNorChannelRequestCallback callback) {
        getApi().acceptChannelRequest(channel.id, user.id).enqueue(new Callback<WellaNorChannelUser>() {
            @Override
            public void onResponse(Response<WellaNorChannelUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onChannelRequestCompleted(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onChannelRequestCompleted(null, new WellaNorManageChannelAccessException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onChannelRequestCompleted(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Accepts the specified user's request to join the channel.
     *
     * @param channel Channel the user asked to join.
     * @param user User whose request is accepted.
     * @return Association between the user and channel.
     */
    WellaNorChannelUser acceptUserRequestForChannel(WellaNorChannel channel, WellaNorUser user) throws WellaNorException {
        try {
            Response<WellaNorChannelUser> response = getApi().acceptChannelRequest(channel.id, user.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorManageChannelAccessException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets the join requests for the specified channel.
     *
     * @param channel Channel to get requests from.
     * @param page Page number.
     * @param perPage Number of requests to fetch per page.
     * @param callback Callback in which to receive the response from the server.
     */
    void getChannelRequests(final WellaNorChannel channel, int page, int perPage, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannelUser>>> callback) {
        getApi().getChannelRequests(channel.id, page, perPage).enqueue(new Callback<List<WellaNorChannelUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannelUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorChannelAccessException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets the join requests for the specified channel.
     *
     * @param channel Channel to get requests from.
     * @param page Page number.
     * @param perPage Number of requests to fetch per page.
     * @return Paginated response containing the channel requests.
     */
    PaginatedResponse<List<WellaNorChannelUser>> getChannelRequests(WellaNorChannel channel, int page, int perPage) throws WellaNorException {
        try {
            Response<List<WellaNorChannelUser>> response = getApi().getChannelRequests(channel.id, page, perPage).execute();
            if (!response.isSuccess()) {
                throw new WellaNorChannelAccessException(response);
            }

            return new PaginatedResponse<>(response);
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets the users of the specified channel.
     *
     * @param channel Channel to get users from.
     * @param page Page number.
     * @param perPage Number of users to fetch per page.
     * @param callback Callback in which to receive the response from the server.
     */
    void getChannelUsers(final WellaNorChannel channel, int page, int perPage, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannelUser>>> callback) {
        getApi().getChannelUsers(channel.id, page, perPage).enqueue(new Callback<List<WellaNorChannelUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannelUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorChannelException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets the users of the specified channel.
     *
     * @param channel Channel to get users from.
     * @param page Page number.
     * @param perPage Number of users to fetch per page.
     * @return Paginated response containing the channel users.
     */
    PaginatedResponse<List<WellaNorChannelUser>> getChannelUsers(WellaNorChannel channel, int page, int perPage) throws WellaNorException {
        try {
            Response<List<WellaNorChannelUser>> response = getApi().getChannelUsers(channel.id, page, perPage).execute();
            if (!response.isSuccess()) {
                throw new WellaNorChannelException(response);
            }

            return new PaginatedResponse<>(response);
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets the invitations for the specified channel.
     *
     * @param channel Channel to get invitations from.
     * @param page Page number.
     * @param perPage Number of invitations to fetch per page.
     * @param callback Callback in which to receive the response from the server.
     */
    void getChannelInvitations(final WellaNorChannel channel, int page, int perPage, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannelUser>>> callback) {
        getApi().getChannelInvitations(channel.id, page, perPage).enqueue(new Callback<List<WellaNorChannelUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannelUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorChannelAccessException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets the invitations for the specified channel.
     *
     * @param channel Channel to get invitations from.
     * @param page Page number.
     * @param perPage Number of invitations to fetch per page.
     * @return Paginated response containing the channel invitations.
     */
    PaginatedResponse<List<WellaNorChannelUser>> getChannelInvitations(WellaNorChannel channel, int page, int perPage) throws WellaNorException {
        try {
            Response<List<WellaNorChannelUser>> response = getApi().getChannelInvitations(channel.id, page, perPage).execute();
            if (!response.isSuccess()) {
                throw new WellaNorChannelAccessException(response);
            }

            return new PaginatedResponse<>(response);
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets the messages associated with the specified channel, starting from the specified
     * message ID.
     *
     * @param channel Channel to get messages from.
     * @param startId Message ID to start fetching from.
     * @param count Number of messages to fetch.
     * @param callback Callback in which to receive the response from the server.
     */
    void getChannelMessages(final WellaNorChannel channel, String startId, int count, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorMessage>>> callback) {
        getApi().getChannelMessages(channel.id, startId, count).enqueue(new Callback<List<WellaNorMessage>>() {
            @Override
            public void onResponse(Response<List<WellaNorMessage>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    List<WellaNorMessage> messages = response.body();
                    // Every returned message has its channel set to the caller's instance, so
                    // callers reach the channel without another lookup. The list is wrapped in a
                    // PaginatedResponse built with the updated messages.
                    for (WellaNorMessage message : messages) {
                        message.channel = channel;
                    }

                    if (callback != null) {
                        callback.onFetchComplete(new PaginatedResponse<>(response, messages), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorChannelException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets the messages associated with the specified channel, starting from the specified
     * message ID.
     *
     * @param channel Channel to get messages from.
     * @param startId Message ID to start fetching from.
     * @param count Number of messages to fetch.
     * @return Paginated response containing the channel messages.
     */
    PaginatedResponse<List<WellaNorMessage>> getChannelMessages(WellaNorChannel channel, String startId, int count) throws WellaNorException  {
        try {
            Response<List<WellaNorMessage>> response = getApi().getChannelMessages(channel.id, startId, count).execute();
            if (!response.isSuccess()) {
                throw new WellaNorChannelException(response);
            }

            List<WellaNorMessage> messages = response.body();
            for (WellaNorMessage message : messages) {
                message.channel = channel;
            }

            return new PaginatedResponse<>(response, messages);
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets the attachments associated with the specified channel.
     *
     * @param page Page number of the attachments.
     * @param perPage Number of attachments to fetch, per page.
     * @param channel Channel to get attachments from.
     * @param callback Callback the attachments will be returned to.
     */
    void getChannelAttachments(int page, int perPage, final WellaNorChannel channel, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorAttachment>>> callback) {
        getApi().getChannelAttachments(channel.id, page, perPage).enqueue(new Callback<List<WellaNorAttachment>>() {
            @Override
            public void onResponse(Response<List<WellaNorAttachment>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorChannelException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets the attachments metadata associated with the specified channel.
     *
     * @param page Page number of the attachments.
     * @param perPage Number of attachments to fetch, per page.
     * @param channel Channel to get attachments from.
     * @return List of attachments belonging to the channel.
     */
    PaginatedResponse<List<WellaNorAttachment>> getChannelAttachments(int page, int perPage, WellaNorChannel channel) throws WellaNorException {
        try {
            Response<List<WellaNorAttachment>> response = getApi().getChannelAttachments(channel.id, page, perPage).execute();
            if (!response.isSuccess()) {
                throw new WellaNorChannelException(response);
            }

            return new PaginatedResponse<>(response);
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Joins the specified channel by accepting its invitation.
     *
     * @param channel Channel to join.
     * @param callback Callback in which to receive the response from the server.
     */
    void joinChannel(WellaNorChannel channel, final WellaNorJoinChannelCallback callback) {
        getApi().acceptChannelInvitation(channel.id).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        // On success the callback gets only a null error. The updated channel from
                        // the server is not passed on, unlike the synchronous joinChannel, which
                        // returns it.
                        callback.onJoinChannelComplete(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onJoinChannelComplete(new WellaNorJoinChannelException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onJoinChannelComplete(new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Joins the specified channel by accepting its invitation.
     *
     * @param channel Channel to join.
     * @return Joined channel instance updated by the server.
     */
    WellaNorChannel joinChannel(WellaNorChannel channel) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().acceptChannelInvitation(channel.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorJoinChannelException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Declines the channel invite from the specified channel.
     *
     * @param channel Channel invitation to decline.
     */
    void declineChannelInvitation(WellaNorChannel channel) throws WellaNorException {
        // Declining removes the current user from the channel, so an active session is required.
        removeUserFromChannel(getCurrentUser(), channel);
    }

    void declineChannelInvitation(WellaNorChannel channel, WellaNorRemoveCallback<WellaNorUser> callback) {
        removeUserFromChannel(getCurrentUser(), channel, callback);
    }

    /**
     * Invites the specified user to the channel.
     *
     * @param user User to invite.
     * @param channel Channel to invite the user to.
     * @param callback Callback in which to receive the response from the server.
     */
    void inviteUserToChannel(WellaNorUser user, WellaNorChannel channel, WellaNorChannelInvitationCallback callback) {
        List<WellaNorUser> users = new ArrayList<>();
        users.add(user);

        inviteUsersToChannel(users, channel, callback);
    }

    /**
     * Invites the specified user to the channel.
     *
     * @param user User to invite.
     * @param channel Channel to invite the user to.
     * @return The first association created by the server, or null if none was returned.
     */
    WellaNorChannelUser inviteUserToChannel(WellaNorUser user, WellaNorChannel channel) throws WellaNorException {
        List<WellaNorUser> users = new ArrayList<>();
        users.add(user);

        List<WellaNorChannelUser> channelUsers = inviteUsersToChannel(users, channel);
        // An empty result returns null instead of throwing. When the server returns several
        // associations, only the first is used.
        if (channelUsers.size() > 0) {
            return channelUsers.get(0);
        }

        return null;
    }

    /**
     * Invites the specified users to the channel.
     *
     * @param users Users to invite.
     * @param channel Channel to invite the users to.
     * @param callback Callback in which to receive the response from the server.
     */
    void inviteUsersToChannel(List<WellaNorUser> users, WellaNorChannel channel, final WellaNorChannelInvitationCallback callback) {
        // The request body has the form {"users":[{"id":"u1"},{"id":"u2"}]}, one entry per user
        // and in list order. An empty list still sends {"users":[]}.
        List<Map<String, Object>> userIds = new ArrayList<>();
        for (WellaNorUser user : users) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("id", user.id);
            userIds.add(entry);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("users", userIds);

        getApi().inviteUsersToChannel(channel.id, params).enqueue(new Callback<List<WellaNorChannelUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannelUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onChannelInvitationCompleted(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onChannelInvitationCompleted(null, new WellaNorManageChannelAccessException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onChannelInvitationCompleted(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Invites the specified users to the channel.
     *
     * @param users Users to invite.
     * @param channel Channel to invite the users to.
     * @return Associations created by the server.
     */
    List<WellaNorChannelUser> inviteUsersToChannel(List<WellaNorUser> users, WellaNorChannel channel) throws WellaNorException {
        // Same {"users":[{"id":...}]} body as the callback variant.
        List<Map<String, Object>> userIds = new ArrayList<>();
        for (WellaNorUser user : users) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("id", user.id);
            userIds.add(entry);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("users", userIds);

        try {
            Response<List<WellaNorChannelUser>> response = getApi().inviteUsersToChannel(channel.id, params).execute();
            if (!response.isSuccess()) {
                throw new WellaNorManageChannelAccessException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Removes the specified user from the channel.
     *
     * @param user User to remove.
     * @param channel Channel to remove the user from.
     */
    void removeUserFromChannel(final WellaNorUser user, final WellaNorChannel channel, final WellaNorRemoveCallback<WellaNorUser> callback) {
        getApi().removeChannelUser(channel.id, user.id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onRemoveCompleted(user, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onRemoveCompleted(null, new WellaNorRemoveChannelUserException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onRemoveCompleted(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Removes the specified user from the channel.
     *
     * @param user User to remove.
     * @param channel Channel to remove the user from.
     */
    void removeUserFromChannel(WellaNorUser user, WellaNorChannel channel) throws WellaNorException {
        try {
            Response<Void> response = getApi().removeChannelUser(channel.id, user.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorRemoveChannelUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Subscribes to realtime events that occur in the channel.
     *
     * @param channel Channel to subscribe to.
     * @param callback Callback in which to receive the response from the server.
     */
    void subscribeToChannelEvents(final WellaNorChannel channel, final WellaNorChannelSubscriptionCallback callback) {
        getApi().subscribeToChannelEvents(channel.id).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSubscribedToChannelEvents(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onSubscribedToChannelEvents(null, new WellaNorChannelSubscriptionException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onSubscribedToChannelEvents(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Subscribes to realtime events that occur in the channel.
     *
     * @param channel Channel to subscribe to.
     * @return Channel instance that was updated by the server.
     */
    WellaNorChannel subscribeToChannelEvents(WellaNorChannel channel) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().subscribeToChannelEvents(channel.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorChannelSubscriptionException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Unsubscribes from realtime events that occur in the channel.
     *
     * @param channel Channel to unsubscribe from.
     * @param callback Callback in which to receive the response from the server.
     */
    void unsubscribeFromChannelEvents(final WellaNorChannel channel, final WellaNorChannelSubscriptionCallback callback) {
        getApi().unsubscribeFromChannelEvents(channel.id).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onUnsubscribeFromChannelEvents(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onUnsubscribeFromChannelEvents(null, new WellaNorChannelSubscriptionException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onUnsubscribeFromChannelEvents(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Unsubscribes from realtime events that occur in the channel.
     *
     * @param channel Channel to unsubscribe from.
     * @return Channel instance that was updated by the server.
     */
    WellaNorChannel unsubscribeFromChannelEvents(WellaNorChannel channel) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().unsubscribeFromChannelEvents(channel.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorChannelSubscriptionException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Updates the permissions of the channel user.
     *
     * @param user User to modify permissions for.
     * @param channel Channel the permissions apply to.
     * @param permissions Permissions to update for this user.
     * @param callback Callback in which to receive the response from the server.
     */
    void updatePermissions(final WellaNorUser user, final WellaNorChannel channel, Map<String, Boolean> permissions, final WellaNorUpdatePermissionsCallback callback) {
        getApi().modifyChannelUserPermissions(channel.id, user.id, permissions).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onPermissionsUpdated(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onPermissionsUpdated(new WellaNorUpdateChannelUserException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onPermissionsUpdated(new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Updates the permissions of the channel user.
     *
     * @param user User to modify permissions for.
     * @param channel Channel the permissions apply to.
     * @param permissions Permissions to update for this user.
     */
    void updatePermissions(WellaNorUser user, WellaNorChannel channel, Map<String, Boolean> permissions) throws WellaNorException {
        try {
            Response<Void> response = getApi().modifyChannelUserPermissions(channel.id, user.id, permissions).execute();
            if (!response.isSuccess()) {
                throw new WellaNorUpdateChannelUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Updates the channel image to the specified image file.
     *
     * @param channel The channel for the image to be updated.
     * @param file Image file of the new channel image.
     * @param callback Callback in which to receive the response from the server.
     */
    void updateChannelImage(final WellaNorChannel channel, File file, final WellaNorUpdateCallback<WellaNorChannel> callback) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        Map<String, RequestBody> params = new HashMap<>();
        // Retrofit writes each part-map key into the part header as name="key". This key closes
        // the name early and appends a filename, so for photo.png the header reads form-data;
        // name="file"; filename="photo.png". The whole file is sent as application/octet-stream
        // whatever its real type.
        params.put("file\"; filename=\"" + file.getName(), requestBody);

        getApi().updateChannelImage(channel.id, params).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onUpdateComplete(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onUpdateComplete(null, new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Updates the channel image to the specified image file.
     *
     * @param channel The channel for the image to be updated.
     * @param file Image file of the new channel image.
     */
    WellaNorChannel updateChannelImage(WellaNorChannel channel, File file) throws WellaNorException {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        Map<String, RequestBody> params = new HashMap<>();
        params.put("file\"; filename=\"" + file.getName(), requestBody);

        try {
            Response<WellaNorChannel> response = getApi().updateChannelImage(channel.id, params).execute();
            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets information about a specific user on the server.
     *
     * @param userId User ID to fetch.
     * @param callback Callback in which to receive the response from the server.
     */
    public void getUser(String userId, final WellaNorFetchCallback<WellaNorUser> callback) {
        getApi().getUser(userId).enqueue(new Callback<WellaNorUser>() {
            @Override
            public void onResponse(Response<WellaNorUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // The cached session is refreshed only when the fetched user equals the
                    // current one, by WellaNorUser.equals. With no session, equals(null) is
                    // false and nothing is cached.
                    if (response.body().equals(mCurrentUser)) {
                        updateCurrentUser(response.body());
                    }

                    if (callback != null) {
                        callback.onFetchComplete(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorUserException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets information about a specific user on the server.
     *
     * @param userId User ID to fetch.
     * @return WellaNorUser instance for the specified user.
     */
    public WellaNorUser getUser(String userId) throws WellaNorException {
        try {
            Response<WellaNorUser> response = getApi().getUser(userId).execute();
            if (!response.isSuccess()) {
                throw new WellaNorUserException(response);
            }

            // Same refresh rule as the callback variant: fetching yourself updates the cached
            // session.
            if (response.body().equals(mCurrentUser)) {
                updateCurrentUser(response.body());
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Searches for users matching the specified query.
     *
     * @param query Name to search for.
     * @param page Page number.
     * @param perPage Number of users to fetch per page.
     * @param callback Callback in which to receive the response from the server.
     */
    public void searchUsers(String query, int page, int perPage, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorUser>>> callback) {
        getApi().searchUsers(query, page, perPage).enqueue(new Callback<List<WellaNorUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    PaginatedResponse<List<WellaNorUser>> paginatedResponse = new PaginatedResponse<>(response);
                    if (callback != null) {
                        callback.onFetchComplete(paginatedResponse, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Searches for users matching the specified query.
     *
     * @param query Name to search for.
     * @param page Page number.
     * @param perPage Number of users to fetch per page.
     * @return Paginated response of users matching the search query.
     */
    public PaginatedResponse<List<WellaNorUser>> searchUsers(String query, int page, int perPage) throws WellaNorException {
        try {
            Response<List<WellaNorUser>> response = getApi().searchUsers(query, page, perPage).execute();
            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }

            return new PaginatedResponse<>(response);
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets a list of users that belong to the WellaNor application.
     *
     * @param page Page number.
     * @param perPage Number of users to fetch per page.
     * @param callback Callback in which to receive the response from the server.
     */
    public void getUsers(int page, int perPage, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorUser>>> callback) {
        getApi().getUsers(page, perPage).enqueue(new Callback<List<WellaNorUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets a list of users that belong to the WellaNor application.
     *
     * @param page Page number.
     * @param perPage Number of users to fetch per page.
     * @return Paginated list of users.
     */
    public PaginatedResponse<List<WellaNorUser>> getUsers(int page, int perPage) throws WellaNorException {
        try {
            Response<List<WellaNorUser>> response = getApi().getUsers(page, perPage).execute();
            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }

            return new PaginatedResponse<>(response);
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Logs in to WellaNor using the specified username and password.
     *
     * @param email Username of the user.
     * @param password Password of the user.
     * @param callback Callback in which to receive the response from the server.
     */
    public void login(String email, String password, final WellaNorLoginCallback callback) {
        // The server's field is "username", and it carries whatever email string the caller
        // passes.
        Map<String, String> params = new HashMap<>();
        params.put("username", email);
        params.put("password", password);

        getApi().login(params).enqueue(new Callback<WellaNorLoginResponse>() {
            @Override
            public void onResponse(Response<WellaNorLoginResponse> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // The session starts before the callback runs. The callback therefore sees an
                    // active session, and connect() has already been called.
                    initUserSession(response.body().getUser(), response.body().token);

                    if (callback != null) {
                        callback.onLoginComplete(response.body().getUser(), response.body().token, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onLoginComplete(null, null, new WellaNorLoginException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onLoginComplete(null, null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Logs in to WellaNor using the specified username and password.
     *
     * @param email Username of the user.
     * @param password Password of the user.
     * @return Login response.
     */
    public WellaNorLoginResponse login(String email, String password) throws WellaNorException {
        Map<String, String> params = new HashMap<>();
        params.put("username", email);
        params.put("password", password);

        try {
            Response<WellaNorLoginResponse> response = getApi().login(params).execute();
            if (!response.isSuccess()) {
                throw new WellaNorLoginException(response);
            }

            // The session starts before returning, so the caller gets back an already-connected
            // client.
            initUserSession(response.body().getUser(), response.body().token);

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Logs in to WellaNor using the specified access token.
     *
     * @param token Access token of the user.
     * @param callback Callback in which to receive the response from the server.
     */
    public void login(final String token, final WellaNorLoginCallback callback) {
        // The token must be set before the request so getAuthenticatedUser is sent with it. If the
        // server rejects it, clearCurrentUser removes it again along with any cached session.
        setSessionToken(token);

        getApi().getAuthenticatedUser().enqueue(new Callback<WellaNorUser>() {
            @Override
            public void onResponse(Response<WellaNorUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    initUserSession(response.body(), token);

                    if (callback != null) {
                        // The token passed back is read again through getSessionToken, which is
                        // the value initUserSession just stored.
                        callback.onLoginComplete(response.body(), getSessionToken(),  null);
                    }
                } else {
                    clearCurrentUser();
                    if (callback != null) {
                        callback.onLoginComplete(null, null, new WellaNorLoginException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // As in the blocking variant, a transport failure only puts the token back to null.
                setSessionToken(null);
                if (callback != null) {
                    callback.onLoginComplete(null, null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Logs in to WellaNor using the specified access token.
     *
     * @param token Access token of the user.
     * @return Authenticated user.
     */
    public WellaNorUser login(final String token) throws WellaNorException {
        // The token is set first, for the same reason as in the callback variant.
        setSessionToken(token);

        try {
            Response<WellaNorUser> response = getApi().getAuthenticatedUser().execute();
            if (!response.isSuccess()) {
                // The session is cleared and the client disconnected before throwing, so a
                // rejected token leaves no user, no token and no cached session.
                clearCurrentUser();
                throw new WellaNorLoginException(response);
            }

            initUserSession(response.body(), token);

            return response.body();
        } catch (IOException e) {
            // A transport failure only puts the token back to null. The current user is left as it
            // was.
            setSessionToken(null);
            throw new WellaNorException(e);
        }
    }

    /**
     * Logs out of WellaNor using the currently authenticated user.
     *
     * @param callback Callback in which to receive the response from the server.
     */
    public void logout(final WellaNorLogoutCallback callback) {
        // With no session, logout completes at once with a null error and sends no request.
        if (getCurrentUser() == null) {
            if (callback != null) {
                callback.onLogoutComplete(null);
            }
            return;
        }

        getApi().logout().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                // The local session ends on any HTTP response, even one the server rejects. The
                // callback still gets the error. Only a transport failure leaves the session in
                // place.
                clearCurrentUser();

                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onLogoutComplete(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onLogoutComplete(new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onLogoutComplete(new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Logs out of WellaNor using the currently authenticated user.
     */
    public void logout() throws WellaNorException {
        // With no session this returns quietly and sends no request.
        if (getCurrentUser() == null) {
            return;
        }

        try {
            Response<Void> response = getApi().logout().execute();
            // The session is cleared before the response status is checked, so an HTTP error still
            // logs out locally before the exception is thrown.
            clearCurrentUser();

            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Sets the current session to unauthenticated.
     */
    public void clearCurrentUser() {
        // The user is cleared first, which makes isUserSessionActive false at once. From then on
        // runOnMainThread drops queued native notifications. Then the token and cached session are
        // cleared, and the connections are closed last.
        setCurrentUser(null);
        setSessionToken(null);
        clearCachedSession();

        disconnect();
    }

    /**
     * Registers a user with WellaNor.
     *
     * @param name Name of the user.
     * @param email Email of the user.
     * @param password Password of the user.
     * @param callback Callback in which to receive the response from the server.
     */
    public void register(final String name, final String email, String password, final WellaNorRegistrationCallback callback) {
        getApi().register(getRegistrationParams(name, email, password)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onRegistrationComplete(name, email, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onRegistrationComplete(null, null, new WellaNorRegistrationException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onRegistrationComplete(null, null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Registers a user with WellaNor.
     *
     * @param name Name of the user.
     * @param email Email of the user.
     * @param password Password of the user.
     */
    public void register(String name, String email, String password) throws WellaNorException {
        try {
            Response<Void> response = getApi().register(getRegistrationParams(name, email, password)).execute();
            if (!response.isSuccess()) {
                throw new WellaNorRegistrationException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Requests a password reset for the specified account.
     *
     * @param email Email of the account.
     * @param callback Callback in which to receive the response from the server.
     */
    public void resetPassword(String email, final WellaNorPasswordResetCallback callback) {
        getApi().resetPassword(email).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onPasswordResetComplete(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onPasswordResetComplete(new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onPasswordResetComplete(new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Requests a password reset for the specified account.
     *
     * @param email Email of the account.
     */
    public void resetPassword(String email) throws WellaNorException {
        try {
            Response<Void> response = getApi().resetPassword(email).execute();
            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Updates the specified user with the given parameters.
     *
     * @param user The user to update.
     * @param params The criteria for updating the user.
     * @param callback Callback in which to receive the response from the server.
     */
    void updateUser(WellaNorUser user, Map<String, Object> params, final WellaNorUpdateCallback<WellaNorUser> callback) {
        getApi().updateUser(user.id, params).enqueue(new Callback<WellaNorUser>() {
            @Override
            public void onResponse(Response<WellaNorUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // The comparison is called on getCurrentUser(), so this needs an active
                    // session. When the updated user is the current one, the cached session is
                    // refreshed.
                    if (getCurrentUser().equals(response.body())) {
                        updateCurrentUser(response.body());
                    }

                    if (callback != null) {
                        callback.onUpdateComplete(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onUpdateComplete(null, new WellaNorUpdateUserException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Updates the specified user with the given parameters.
     *
     * @param user The user to update.
     * @param params The criteria for updating the user.
     */
    WellaNorUser updateUser(WellaNorUser user, Map<String, Object> params) throws WellaNorException {
        try {
            Response<WellaNorUser> response = getApi().updateUser(user.id, params).execute();
            if (!response.isSuccess()) {
                throw new WellaNorUpdateUserException(response);
            }

            // The same rule as the callback variant: updating the current user refreshes the
            // cached session.
            if (getCurrentUser().equals(response.body())) {
                updateCurrentUser(response.body());
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Removes the metadata key/value pair from the user.
     *
     * @param user User to remove metadata from.
     * @param key Key of the metadata to remove.
     * @param callback Callback in which to receive the response from the server.
     */
    void removeUserMeta(WellaNorUser user, String key, WellaNorUpdateCallback<WellaNorUser> callback) {
        List<String> keys = new ArrayList<>();
        keys.add(key);

        removeUserMeta(user, keys, callback);
    }

    /**
     * Removes metadata from the user.
     *
     * @param user User to remove metadata from.
     * @param keys Keys of the metadata to remove.
     * @param callback Callback in which to receive the response from the server.
     */
    void removeUserMeta(final WellaNorUser user, final List<String> keys, final WellaNorUpdateCallback<WellaNorUser> callback) {
        getApi().removeUserMeta(user.id, keys).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // A copy is edited so the caller's user object keeps its data. Keys that are
                    // not present are skipped, and a null data map removes nothing. Unlike
                    // updateUser, the cached current user is not refreshed.
                    WellaNorUser updatedUser = new WellaNorUser(user);

                    if (updatedUser.data != null) {
                        for (String key : keys) {
                            updatedUser.data.remove(key);
                        }
                    }

                    if (callback != null) {
                        callback.onUpdateComplete(updatedUser, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onUpdateComplete(null, new WellaNorUpdateUserException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Removes the metadata key/value pair from the user.
     *
     * @param user User to remove metadata from.
     * @param key Key of the metadata to remove.
     * @return Copy of the user without the removed metadata.
     */
    WellaNorUser removeUserMeta(WellaNorUser user, String key) throws WellaNorException {
        List<String> keys = new ArrayList<>();
        keys.add(key);

        return removeUserMeta(user, keys);
    }

    /**
     * Removes metadata from the user.
     *
     * @param user User to remove metadata from.
     * @param keys Keys of the metadata to remove.
     * @return Copy of the user without the removed metadata.
     */
    WellaNorUser removeUserMeta(WellaNorUser user, List<String> keys) throws WellaNorException {
        try {
            Response<Void> response = getApi().removeUserMeta(user.id, keys).execute();
            if (!response.isSuccess()) {
                throw new WellaNorUpdateUserException(response);
            }

            // The copy has the removed keys dropped on the client side. Nothing is fetched back
            // from the server.
            WellaNorUser updatedUser = new WellaNorUser(user);

            if (updatedUser.data != null) {
                for (String key : keys) {
                    updatedUser.data.remove(key);
                }
            }

            return updatedUser;
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Updates the avatar image of the specified user.
     *
     * @param user User to update.
     * @param file File containing the avatar image.
     * @param callback Callback in which to receive the response from the server.
     */
    void updateUserAvatar(final WellaNorUser user, File file, final WellaNorUpdateCallback<WellaNorUser> callback) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        Map<String, RequestBody> params = new HashMap<>();
        params.put("file\"; filename=\"" + file.getName(), requestBody);

        getApi().updateUserAvatar(user.id, params).enqueue(new Callback<WellaNorUser>() {
            @Override
            public void onResponse(Response<WellaNorUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // When the current user changes their own avatar, the cached session is
                    // refreshed with the server's copy.
                    if (getCurrentUser().equals(response.body())) {
                        updateCurrentUser(response.body());
                    }

                    if (callback != null) {
                        callback.onUpdateComplete(response.body(), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onUpdateComplete(null, new WellaNorUpdateUserException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Updates the avatar image of the specified user.
     *
     * @param user User to update.
     * @param file File containing the avatar image.
     * @return User instance updated by the server.
     */
    WellaNorUser updateUserAvatar(WellaNorUser user, File file) throws WellaNorException {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        Map<String, RequestBody> params = new HashMap<>();
        // Same name-plus-filename key as in updateChannelImage.
        params.put("file\"; filename=\"" + file.getName(), requestBody);

        try {
            Response<WellaNorUser> response = getApi().updateUserAvatar(user.id, params).execute();
            if (!response.isSuccess()) {
                throw new WellaNorUpdateUserException(response);
            }

            if (getCurrentUser().equals(response.body())) {
                updateCurrentUser(response.body());
            }

            return response.body();
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Registers the specified notification token to the current user's account.
     *
     * @param token Notification token.
     * @param callback Callback in which to receive the response from the server.
     */
    public void registerNotificationToken(final WellaNorNotificationToken token, final WellaNorNotificationRegistrationCallback callback) {
        getApi().registerNotificationToken(token).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onNotificationTokenRegistered(token, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onNotificationTokenRegistered(token, new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onNotificationTokenRegistered(token, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Registers the specified notification token to the current user's account.
     *
     * @param token Notification token.
     */
    public void registerNotificationToken(final WellaNorNotificationToken token) throws WellaNorException {
        try {
            Response<Void> response = getApi().registerNotificationToken(token).execute();
            if (!response.isSuccess()) {
                // A failed registration is reported as WellaNorUpdateUserException here, but as
                // WellaNorApiException in the callback variant.
                throw new WellaNorUpdateUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Unregisters the notification token of the current user.
     *
     * @param callback Callback in which to receive the response from the server.
     */
    public void unregisterNotificationToken(final WellaNorNotificationRegistrationCallback callback) {
        getApi().unregisterNotificationToken().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onNotificationTokenUnregistered(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onNotificationTokenUnregistered(new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onNotificationTokenUnregistered(new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Unregisters the notification token of the current user.
     */
    public void unregisterNotificationToken() throws WellaNorException {
        try {
            Response<Void> response = getApi().unregisterNotificationToken().execute();
            if (!response.isSuccess()) {
                throw new WellaNorUpdateUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Posts the specified text to the specified channel.
     *
     * @param text Text content of the message.
     * @param channel Channel to post the message to.
     * @param callback Callback in which to receive the response from the server.
     */
    void postMessageToChannel(String text, WellaNorChannel channel, WellaNorCreateCallback<WellaNorMessage> callback) {
        postMessageToChannel(text, null, channel, callback);
    }

    /**
     * Posts the specified text to the specified channel, with optional meta data associated with
     * the message.
     *
     * @param text Text content of the message.
     * @param data Metadata associated with the message to be sent.
     * @param channel Channel to post the message to.
     * @param callback Callback in which to receive the response from the server.
     */
    void postMessageToChannel(String text, Map<String, Object> data, final WellaNorChannel channel, final WellaNorCreateCallback<WellaNorMessage> callback) {
        WellaNorMessage message = prepareTextMessage(getCurrentUser(), channel, text, data);
        getApi().createMessageInChannel(channel.id, message).enqueue(new Callback<WellaNorMessage>() {
            @Override
            public void onResponse(Response<WellaNorMessage> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        // The author is set to the current user and the channel to the caller's
                        // instance, replacing whatever the server response held.
                        WellaNorMessage message = response.body();
                        message.user = getCurrentUser();
                        message.channel = channel;

                        callback.onCreateComplete(message, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onCreateComplete(null, new WellaNorCreateMessageException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onCreateComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Posts the specified text to the specified channel.
     *
     * @param text Text content of the message.
     * @param channel Channel to post the message to.
     * @return Message that was created by the server.
     */
    WellaNorMessage postMessageToChannel(String text, WellaNorChannel channel) throws WellaNorException {
        return postMessageToChannel(text, null, channel);
    }

    /**
     * Posts the specified text to the specified channel, with optional meta data associated with
     * the message.
     *
     * @param text Text content of the message.
     * @param data Metadata associated with the message to be sent.
     * @param channel Channel to post the message to.
     * @return Message that was created by the server.
     */
    WellaNorMessage postMessageToChannel(String text, Map<String, Object> data, final WellaNorChannel channel) throws WellaNorException {
        WellaNorMessage message = prepareTextMessage(getCurrentUser(), channel, text, data);

        try {
            Response<WellaNorMessage> response = getApi().createMessageInChannel(channel.id, message).execute();
            if (!response.isSuccess()) {
                throw new WellaNorCreateMessageException(response);
            }

            WellaNorMessage createdMessage = response.body();
            // Same as the callback variant: the current user becomes the author, and the caller's
            // channel is attached.
            createdMessage.user = getCurrentUser();
            createdMessage.channel = channel;
            return createdMessage;
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Posts the specified file to the specified channel.
     *
     * @param file File to upload to the server.
     * @param channel Channel to post the message to.
     * @param callback Callback in which to receive the response from the server.
     */
    void postAttachmentToChannel(final File file, final WellaNorChannel channel, final WellaNorCreateCallback<WellaNorMessage> callback) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        Map<String, RequestBody> params = new HashMap<>();
        // Same name-plus-filename key as in updateChannelImage. The attachment is always posted as
        // application/octet-stream.
        params.put("file\"; filename=\"" + file.getName(), requestBody);

        getApi().createChannelAttachment(channel.id, params).enqueue(new Callback<WellaNorMessage>() {
            @Override
            public void onResponse(Response<WellaNorMessage> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    WellaNorMessage message = response.body();

                    message.channel = channel;

                    if (callback != null) {
                        callback.onCreateComplete(message, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onCreateComplete(null, new WellaNorApiException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onCreateComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Posts the specified file to the specified channel.
     *
     * @param file File to upload to the server.
     * @param channel Channel to post the message to.
     * @return Attachment message that was created by the server.
     */
    WellaNorMessage postAttachmentToChannel(File file, WellaNorChannel channel) throws WellaNorException {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        Map<String, RequestBody> params = new HashMap<>();
        // Same name-plus-filename key as in updateChannelImage.
        params.put("file\"; filename=\"" + file.getName(), requestBody);

        try {
            Response<WellaNorMessage> response = getApi().createChannelAttachment(channel.id, params).execute();
            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }

            WellaNorMessage message = response.body();
            message.channel = channel;

            return message;
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Updates an existing message in a channel with the specified metadata associated with the
     * message.
     *
     * @param message Message to update.
     * @param data Metadata associated with the message to be sent.
     * @param callback Callback in which to receive the response from the server.
     */
    void updateMessage(final WellaNorMessage message, Map<String, Object> data, final WellaNorUpdateCallback<WellaNorMessage> callback) {
        getApi().updateMessage(message.id, data).enqueue(new Callback<WellaNorMessage>() {
            @Override
            public void onResponse(Response<WellaNorMessage> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        WellaNorMessage serverMessage = response.body();
                        serverMessage.channel = message.channel;
                        callback.onUpdateComplete(serverMessage, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onUpdateComplete(null, new WellaNorUpdateMessageException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Updates an existing message in a channel with the specified metadata associated with the
     * message.
     *
     * @param message Message to update.
     * @param data Metadata associated with the message to be sent.
     * @return Message instance returned by the server.
     */
    WellaNorMessage updateMessage(WellaNorMessage message, Map<String, Object> data) throws WellaNorException {
        try {
            Response<WellaNorMessage> response = getApi().updateMessage(message.id, data).execute();
            if (!response.isSuccess()) {
                throw new WellaNorUpdateMessageException(response);
            }

            // When the caller's message has a channel, it is reused. Otherwise the channel comes
            // from the cache only. A cache miss leaves channel null, because no server fetch is
            // made here.
            if (message.channel != null) {
                WellaNorMessage serverMessage = response.body();
                serverMessage.channel = message.channel;
                return serverMessage;
            }

            WellaNorMessage serverMessage = response.body();
            serverMessage.channel = getCache().get(serverMessage.channelId);

            return serverMessage;
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Removes metadata from the message associated with it.
     *
     * @param message Message to remove metadata from.
     * @param keys Keys of the metadata to remove.
     * @param callback Callback in which to receive the response from the server.
     */
    void removeMessageMeta(final WellaNorMessage message, final List<String> keys, final WellaNorUpdateCallback<WellaNorMessage> callback) {
        getApi().removeMessageMeta(message.id, keys).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        // A copy of the caller's message, with the keys removed, is returned. The
                        // original is left unchanged.
                        WellaNorMessage serverMessage = new WellaNorMessage(message);

                        if (serverMessage.data != null) {
                            for (String key : keys) {
                                serverMessage.data.remove(key);
                            }
                        }

                        callback.onUpdateComplete(serverMessage, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onUpdateComplete(null, new WellaNorUpdateMessageException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Removes metadata from the message associated with it.
     *
     * @param message Message to remove metadata from.
     * @param keys Keys of the metadata to remove.
     * @return Copy of the message without the removed metadata.
     */
    WellaNorMessage removeMessageMeta(WellaNorMessage message, List<String> keys) throws WellaNorException {
        try {
            Response<Void> response = getApi().removeMessageMeta(message.id, keys).execute();
            if (!response.isSuccess()) {
                throw new WellaNorUpdateMessageException(response);
            }

            // Same client-side copy-and-remove as the callback variant.
            WellaNorMessage sentMessage = new WellaNorMessage(message);

            if (sentMessage.data != null) {
                for (String key : keys) {
                    sentMessage.data.remove(key);
                }
            }

            return sentMessage;
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Deletes the specified message from the server.
     *
     * @param message Message to delete.
     * @param callback Callback in which to receive the response from the server.
     */
    void removeMessage(final WellaNorMessage message, final WellaNorRemoveCallback<WellaNorMessage> callback) {
        getApi().deleteMessage(message.id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onRemoveCompleted(message, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onRemoveCompleted(null, new WellaNorDeleteMessageException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onRemoveCompleted(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Deletes the specified message from the server.
     *
     * @param message Message to delete.
     */
    void removeMessage(WellaNorMessage message) throws WellaNorException {
        try {
            Response<Void> response = getApi().deleteMessage(message.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorDeleteMessageException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Gets the messages that have been posted to channels since the specified timestamp, grouped
     * by channel.
     *
     * @param timestamp Timestamp of the last message received by the client.
     * @param page Page number of messages missed.
     * @param perPage Number of missed messages to fetch per page.
     * @param callback Callback in which to receive the response from the server.
     */
    public void getMessagesSince(long timestamp, int page, int perPage, final WellaNorFetchCallback<PaginatedResponse<Map<WellaNorChannel, List<WellaNorMessage>>>> callback) {
        String isoString = DateUtil.format(timestamp);

        getInstance().getApi().getMissedMessages(isoString, page, perPage).enqueue(new Callback<List<WellaNorChannelHistory>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannelHistory>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // Resolving each history's channel may need a blocking getChannel call, so the
                    // work is moved to an AsyncTask.
                    new GetMessagesSinceTask(WellaNorClient.this, response, callback).execute();
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorMessageException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets the {@link WellaNorMessage} with the specified message ID.
     *
     * @param messageId Message ID to fetch.
     * @param callback Callback in which to receive the response from the server.
     */
    public void getMessage(String messageId, final WellaNorFetchCallback<WellaNorMessage> callback) {
        getInstance().getApi().getMessage(messageId).enqueue(new Callback<WellaNorMessage>() {
            @Override
            public void onResponse(Response<WellaNorMessage> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // The channel is resolved in an AsyncTask, first from the cache and then from
                    // the server.
                    new GetMessageTask(WellaNorClient.this, response.body(), callback).execute();
                } else {
                    if (callback != null) {
                        callback.onFetchComplete(null, new WellaNorMessageException(response));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorException(t));
                }
            }
        });
    }

    /**
     * Gets the {@link WellaNorMessage} with the specified message ID.
     *
     * @param messageId Message ID to fetch.
     * @return Message instance from the server.
     */
    public WellaNorMessage getMessage(String messageId) throws WellaNorException {
        try {
            Response<WellaNorMessage> response = getApi().getMessage(messageId).execute();
            if (!response.isSuccess()) {
                throw new WellaNorMessageException(response);
            }

            WellaNorMessage message = response.body();
            // The cache is tried first. Only a miss costs a second request. If that getChannel
            // call fails, its exception propagates out of getMessage.
            message.channel = mCache.get(message.channelId);

            if (message.channel == null) {
                message.channel = getChannel(message.channelId);
            }

            return message;
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Prepares a text-based message for sending over the network.
     *
     * @param user Authenticated user that sent the message.
     * @param channel The channel the message is associated with.
     * @param text The text that is sent in the message.
     * @param meta Metadata associated with the message. This can be null.
     * @return Message that can be sent to the server.
     */
    private static WellaNorMessage prepareTextMessage(WellaNorUser user, WellaNorChannel channel, String text, Map<String, Object> meta) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        WellaNorMessage message = new WellaNorMessage();
        // The ID is generated on the client, so the message has its final ID before the server
        // replies.
        message.id = WellaNorClient.generateUniqueMessageId();
        message.channelId = channel.id;
        message.type = "text";
        message.duration = 0.0F;
        message.user = user;
        message.createdAt = dateFormat.format(new Date());
        message.updatedAt = message.createdAt;

        // Metadata is copied first and "text" is written last. A "text" key in meta is therefore
        // always replaced by the text argument.
        if (meta != null) {
            message.data.putAll(meta);
        }
        message.data.put("text", text);

        return message;
    }

    /**
     * Sets the {@link WellaNorChannelEventListener} that can receive events that occur
     * with a channel the user is currently subscribed to.
     *
     * @param listener Instance of a {@link WellaNorChannelEventListener}.
     */
    public void setChannelEventListener(WellaNorChannelEventListener listener) {
        // Each setter is a plain field assignment on EventDispatcher.getInstance(), so there is only one listener of each
        // kind. A second call replaces the first.
        EventDispatcher.getInstance().channelEventListener = listener;
    }

    /**
     * Sets the {@link WellaNorMessageEventListener} that can receive messages associated with
     * a channel the user is currently subscribed to.
     *
     * @param listener Instance of a {@link WellaNorMessageEventListener}.
     */
    public void setMessageEventListener(WellaNorMessageEventListener listener) {
        EventDispatcher.getInstance().messageEventListener = listener;
    }

    /**
     * Sets the {@link WellaNorChannelUsersEventListener} that can receive events that occur with
     * a channel the user is currently subscribed to.
     *
     * @param listener Instance of a {@link WellaNorChannelUsersEventListener}.
     */
    public void setChannelUserEventListener(WellaNorChannelUsersEventListener listener) {
        EventDispatcher.getInstance().channelUsersEventListener = listener;
    }

    /**
     * Sets the {@link WellaNorUserEventListener} that can receive WellaNor events pertaining
     * to changes with the currently authenticated user.
     *
     * @param listener Instance of a {@link WellaNorUserEventListener}.
     */
    public void setUserEventListener(WellaNorUserEventListener listener) {
        EventDispatcher.getInstance().userEventListener = listener;
    }

    /**
     * Sets the {@link WellaNorConnectionListener} that can receive WellaNor connection
     * events pertaining to the realtime communication with the server.
     *
     * @param listener Instance of a {@link WellaNorConnectionListener}.
     */
    public void setConnectionListener(WellaNorConnectionListener listener) {
        // The connection listener lives on the pusher manager, not on EventDispatcher.getInstance() like the other
        // listeners.
        mPusherManager.connectionListener = listener;
    }

    /**
     * Sets the subdomain used by API requests and rebuilds the API.
     *
     * @param subdomain Subdomain to use.
     */
    public void setSubDomain(String subdomain) {
        // The subdomain change rebuilds the API under the token lock, the same way setSessionToken
        // does. A subdomain change and a token change therefore never interleave.
        synchronized (mTokenLock) {
            mApiRequestManager.configuration.subdomain = subdomain;
            mApiRequestManager.api = mApiRequestManager.loggingEnabled ? mApiRequestManager.createLoggingApi() : mApiRequestManager.createApi();
        }
    }

    /**
     * Sets the {@link WellaNorPreStreamFilter} that should be applied to the pre-streaming receiver.
     *
     * @param filter Pre-stream filter mode for the client to use.
     * @param channels List of channels that should be pre-streamed.
     */
    public void setAudioPreStreamChannelFilter(WellaNorPreStreamFilter  filter, List<WellaNorChannel> channels) {
        // Nothing happens while there is no receiver, and the filter is not stored anywhere
        // else, so it is lost. The channel list replaces the previous one rather than adding to
        // it. An empty list clears it.
        OptimisticReceiverManager manager = getOptimisticReceiver();
        if (manager.receiver != null) {
            OptimisticReceiver streamReceiver = manager.receiver;
            streamReceiver.filterSet = true;
            streamReceiver.filter = filter;
            streamReceiver.filterChannelIds.clear();
            for (WellaNorChannel channel : channels) {
                streamReceiver.filterChannelIds.add(channel.id);
            }
            // The new filter takes effect at once through sendFilter() only while connected. Otherwise the
            // stored values are picked up later.
            if (streamReceiver.getConnectionState() == WellaNorConnectionState.CONNECTED) {
                streamReceiver.sendFilter();
            }
        }
    }

    /**
     * Enables or disables the receiver that streams audio messages while they are being uploaded.
     *
     * @param enabled Enable/disable the pre-stream receiver.
     */
    public void setAudioPreStreamEnabled(boolean enabled) {
        // A call that matches the current setting does nothing, so the receiver is never restarted
        // needlessly.
        if (mConfiguration.isAudioPreStreamEnabled == enabled) {
            return;
        }

        // The shared configuration object is changed in place. A later connect() reads the same
        // flag and follows this setting.
        mConfiguration.isAudioPreStreamEnabled = enabled;

        final WellaNorConfiguration configuration = getConfiguration();
        if (configuration.isAudioPreStreamEnabled) {
            getOptimisticReceiver().start();
        } else {
            getOptimisticReceiver().stop();
        }
    }

    /**
     * Resolves a fetched message's channel in the background. The channel is taken from the cache,
     * or from getChannel, whose exception goes to the callback in place of the message.
     */
    static final class GetMessageTask extends AsyncTask<Void, Void, WellaNorChannel> {

        private WellaNorClient client;
        private WellaNorMessage message;
        private WellaNorFetchCallback<WellaNorMessage> callback;
        private WellaNorException error;

        public GetMessageTask(WellaNorClient client, WellaNorMessage message, WellaNorFetchCallback<WellaNorMessage> callback) {
            this.client = client;
            this.message = message;
            this.callback = callback;
        }

        @Override
        protected WellaNorChannel doInBackground(Void... params) {
            WellaNorChannel channel = client.getCache().get(message.channelId);
            if (channel == null) {
                try {
                    channel = client.getChannel(message.channelId);
                } catch (Exception e) {
                    error = e instanceof WellaNorException ? (WellaNorException) e : new WellaNorException(e);
                }
            }

            return channel;
        }

        @Override
        protected void onPostExecute(WellaNorChannel channel) {
            super.onPostExecute(channel);

            // The message's channel is set on the main thread, after the background lookup
            // returns.
            if (channel != null) {
                if (callback != null) {
                    message.channel = channel;
                    callback.onFetchComplete(message, null);
                }
            } else if (callback != null) {
                callback.onFetchComplete(null, error);
            }
        }
    }

    /**
     * Converts one page of channel histories into a map from channel to messages. Pagination is
     * read from the response in the constructor, before the background work starts.
     */
    static final class GetMessagesSinceTask extends AsyncTask<Void, Void, Map<WellaNorChannel, List<WellaNorMessage>>> {

        private List<WellaNorChannelHistory> histories;
        private Pagination pagination;
        private WellaNorClient client;
        private WellaNorFetchCallback<PaginatedResponse<Map<WellaNorChannel, List<WellaNorMessage>>>> callback;

        public GetMessagesSinceTask(WellaNorClient client, Response<List<WellaNorChannelHistory>> response, WellaNorFetchCallback<PaginatedResponse<Map<WellaNorChannel, List<WellaNorMessage>>>> callback) {
            this.client = client;
            this.histories = response.body();
            this.pagination = new Pagination(response);
            this.callback = callback;
        }

        @Override
        protected Map<WellaNorChannel, List<WellaNorMessage>> doInBackground(Void... params) {
            return buildHistoryMap();
        }

        @Override
        protected void onPostExecute(Map<WellaNorChannel, List<WellaNorMessage>> historyMap) {
            super.onPostExecute(historyMap);

            if (callback != null) {
                callback.onFetchComplete(new PaginatedResponse<>(historyMap, pagination), null);
            }
        }

        /**
         * A history whose channel is found neither in the cache nor on the server is left out of
         * the map. Map keys rely on WellaNorChannel equals and hashCode. If two histories
         * resolve to equal channels, the second's new list replaces the first's messages.
         */
        private Map<WellaNorChannel, List<WellaNorMessage>> buildHistoryMap() {
            Map<WellaNorChannel, List<WellaNorMessage>> historyMap = new HashMap<>();

            for (WellaNorChannelHistory history : histories) {
                WellaNorChannel channel = client.getCache().get(history.id);

                if (channel == null) {
                    try {
                        channel = client.getChannel(history.id);
                    } catch (Exception e) { }
                }

                if (channel != null) {
                    historyMap.put(channel, new ArrayList<WellaNorMessage>());

                    // Each message gets the resolved channel instance, the same object that serves
                    // as its map key.
                    for (WellaNorMessage message : history.messages) {
                        message.channel = channel;
                        historyMap.get(channel).add(message);
                    }
                }
            }

            return historyMap;
        }
    }

    /**
     * Writes a page of channels to the cache off the callback thread. IOExceptions from the cache
     * are ignored, so a failed write goes unreported.
     */
    static final class CacheChannelsTask extends AsyncTask<Void, Void, Void> {

        private ChannelCache cache;
        private List<WellaNorChannel> channels;

        public CacheChannelsTask(ChannelCache cache, List<WellaNorChannel> channels) {
            this.channels = channels;
            this.cache = cache;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                cache.put(channels);
            } catch (IOException e) { }

            return null;
        }
    }
}
