/*
 * Checks the SDK's session work against StubServer: initialization and a session restored from
 * cache, login by password or token, logout, registration, password reset, notification tokens and
 * the subdomain. Each test starts from TestSupport.freshStart, builds a client through
 * VoiceTesting.client and ends with WellaNorClient.Reset. Results are judged in three places: the
 * client's own state, the session records StubServer keeps for each token, and the SDK's
 * SharedPreferences file, read directly through cache().
 */
package io.wellanor.wellanorSdk;

import com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport;

import static com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport.waitFor;
import static io.wellanor.wellanorSdk.VoiceTesting.client;
import static io.wellanor.wellanorSdk.VoiceTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import io.wellanor.wellanorSdk.exceptions.WellaNorApiException;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.exceptions.WellaNorLoginException;
import io.wellanor.wellanorSdk.exceptions.WellaNorRegistrationException;
import io.wellanor.wellanorSdk.interfaces.WellaNorNotificationRegistrationCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.Retrofit;
import stubserver.StubServer;

/** Jobs 1-5 and 11 of the voice SDK: set-up, sign-in, sign-out, registration, notification token, subdomain. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSessionTest {

    /**
     * Credentials StubServer accepts for user mlopez.
     */
    static final String USER = "mlopez";
    static final String PASSWORD = "vl-mlopez-1001";

    @Before
    public void start() throws Exception {
        TestSupport.freshStart();
    }

    @After
    public void reset() {
        WellaNorClient.Reset();
    }

    /**
     * The SDK's own preferences file, where the cached user and token are kept.
     */
    private static SharedPreferences cache() {
        return context().getSharedPreferences(WellaNorClient.FILE_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void initializeChecksTheUrlAndACachedSessionComesBack() throws Exception {
        // setProperty returns the old URL, which the finally block puts back so later steps and
        // tests reach StubServer again.
        String serverUrl = System.setProperty("wellanor.serverUrl", "not a url");
        try {
            // A malformed server URL makes Initialize throw and leaves the SDK uninitialized.
            assertThrows(MalformedURLException.class, () -> client(true));
            assertFalse(WellaNorClient.isInitialized());
        } finally {
            System.setProperty("wellanor.serverUrl", serverUrl);
        }
        client(true).login(USER, PASSWORD);
        String user = cache().getString(WellaNorClient.PREFERENCE_CACHED_USER, null);
        String token = cache().getString(WellaNorClient.PREFERENCE_CACHED_TOKEN, null);
        WellaNorClient.Reset();
        assertFalse(WellaNorClient.isInitialized());
        // Reset clears the cached token, so the values saved earlier are written back by hand to
        // act as what a previous app run left.
        assertNull(cache().getString(WellaNorClient.PREFERENCE_CACHED_TOKEN, null));

        // The next start of the app finds what this one left.
        cache().edit().putString(WellaNorClient.PREFERENCE_CACHED_USER, user)
                .putString(WellaNorClient.PREFERENCE_CACHED_TOKEN, token).apply();
        WellaNorClient client = client(true);
        // With a cached user and token, a persistent-session client is already signed in without
        // login, and a channel request succeeds with the cached token.
        assertTrue(WellaNorClient.isUserSessionActive());
        assertEquals(USER, client.getCurrentUser().name);
        assertEquals(1, client.getChannels(1, 10).getResult().size());
        WellaNorClient.Reset();

        cache().edit().putString(WellaNorClient.PREFERENCE_CACHED_USER, user)
                .putString(WellaNorClient.PREFERENCE_CACHED_TOKEN, token).apply();
        // client(false) sets noPersistentSession, so the same cached values give no session.
        client(false);
        assertFalse(WellaNorClient.isUserSessionActive());
    }

    @Test
    public void signInStartsTheSessionAndTheRealtimeConnection() throws Exception {
        WellaNorClient client = client(true);
        AtomicReference<String> token = new AtomicReference<>();
        // The asynchronous login reports the user and the session token together through the
        // callback.
        client.login(USER, PASSWORD, (user, t, e) -> token.set(user.name + " " + t));
        waitFor(() -> token.get() != null);
        assertTrue(token.get().startsWith(USER + " "));
        assertTrue(WellaNorClient.isUserSessionActive());
        waitFor(() -> client.getConnectionState() == WellaNorConnectionState.CONNECTED);
        // The session StubServer holds under the client's token belongs to mlopez.
        assertEquals(USER, StubServer.voice().session(client.getSessionToken()).name);
    }

    @Test
    public void aWrongPasswordGivesALoginExceptionAndNoSession() throws Exception {
        WellaNorClient client = client(true);
        // The synchronous login throws a WellaNorLoginException whose message carries the HTTP
        // status 401.
        assertTrue(assertThrows(WellaNorLoginException.class, () -> client.login(USER, "wrong")).getMessage().contains("401"));
        AtomicReference<WellaNorException> error = new AtomicReference<>();
        // An unknown user fails the same way, but through the callback of the asynchronous login.
        client.login("nobody", PASSWORD, (user, t, e) -> error.set(e));
        waitFor(() -> error.get() != null);
        assertTrue(error.get() instanceof WellaNorLoginException);
        assertFalse(WellaNorClient.isUserSessionActive());
        assertNull(client.getSessionToken());
    }

    @Test
    public void signInWithATokenAndARejectedToken() throws Exception {
        WellaNorClient client = client(true);
        // Gets a valid session token straight from StubServer, without the client, to sign in with
        // the token alone.
        String token = StubServer.voice().login("jcarter", "vl-jcarter-1002");
        assertEquals("jcarter", client.login(token).name);
        assertTrue(WellaNorClient.isUserSessionActive());

        AtomicReference<WellaNorException> error = new AtomicReference<>();
        // A rejected token clears the current user, the session token and the cached user.
        client.login("revoked", (user, t, e) -> error.set(e));
        waitFor(() -> error.get() != null);
        assertTrue(error.get() instanceof WellaNorLoginException);
        assertNull(client.getCurrentUser());
        assertNull(client.getSessionToken());
        assertNull(cache().getString(WellaNorClient.PREFERENCE_CACHED_USER, null));
    }

    @Test
    public void logoutEndsTheSessionHereAndOnTheServer() throws Exception {
        WellaNorClient client = client(true);
        String token = client.login(USER, PASSWORD).token;
        AtomicReference<String> done = new AtomicReference<>();
        // On success the callback gets a null error, which String.valueOf turns into "null".
        client.logout(e -> done.set(String.valueOf(e)));
        waitFor(() -> done.get() != null);
        assertEquals("null", done.get());
        assertFalse(WellaNorClient.isUserSessionActive());
        // Logout also removes the session on StubServer.
        assertNull(StubServer.voice().session(token));

        client.login(USER, PASSWORD);
        client.logout();
        assertNull(client.getSessionToken());
        assertNull(cache().getString(WellaNorClient.PREFERENCE_CACHED_TOKEN, null));

        client.login(USER, PASSWORD);
        // clearCurrentUser ends the session locally and removes the cached user.
        client.clearCurrentUser();
        assertFalse(WellaNorClient.isUserSessionActive());
        assertNull(cache().getString(WellaNorClient.PREFERENCE_CACHED_USER, null));
    }

    @Test
    public void logoutEndsTheSessionOnAnyAnswerAndSendsNothingWithoutOne() throws Exception {
        WellaNorClient client = client(true);
        String token = client.login(USER, PASSWORD).token;
        // Ends the session on StubServer first, so the client's logout gets a 401 back, yet its
        // local session still ends.
        StubServer.voice().logout(token);
        assertEquals(401, assertThrows(WellaNorApiException.class, client::logout).code);
        assertFalse(WellaNorClient.isUserSessionActive());

        AtomicReference<String> done = new AtomicReference<>();
        // With no session left, the callback runs before logout returns, which is why done is read
        // without waitFor.
        client.logout(e -> done.set(String.valueOf(e)));
        assertEquals("null", done.get());
    }

    @Test
    public void registerAndResetAPassword() throws Exception {
        WellaNorClient client = client(true);
        AtomicReference<String> registered = new AtomicReference<>();
        // The callback receives the registered email.
        client.register("Ana Ruiz", "ana@springfield-nemt.test", "s3cret", (name, email, e) -> registered.set(email));
        waitFor(() -> registered.get() != null);
        assertEquals("ana@springfield-nemt.test", registered.get());
        assertEquals("Ana Ruiz", client.login("ana@springfield-nemt.test", "s3cret").getUser().name);
        // Registering the same email in other letter case is rejected with 422, so StubServer
        // compares emails without case.
        assertTrue(assertThrows(WellaNorRegistrationException.class,
                () -> client.register("Ana R", "ANA@springfield-nemt.test", "other")).getMessage().contains("422"));

        // A known email resets without error; an unknown one reports a WellaNorApiException with
        // code 404 through the callback.
        client.resetPassword("ana@springfield-nemt.test");
        AtomicReference<WellaNorException> error = new AtomicReference<>();
        client.resetPassword("nobody@springfield-nemt.test", e -> error.set(e));
        waitFor(() -> error.get() != null);
        assertEquals(404, ((WellaNorApiException) error.get()).code);
    }

    @Test
    public void notificationTokenAndSubdomain() throws Exception {
        WellaNorClient client = client(true);
        client.login(USER, PASSWORD);
        AtomicReference<String> registered = new AtomicReference<>();
        client.registerNotificationToken(new WellaNorNotificationToken("push-1"), new WellaNorNotificationRegistrationCallback() {
            @Override
            public void onNotificationTokenRegistered(WellaNorNotificationToken token, WellaNorException e) {
                registered.set(token.token + " " + e);
            }

            @Override
            public void onNotificationTokenUnregistered(WellaNorException e) {
            }
        });
        waitFor(() -> registered.get() != null);
        assertEquals("push-1 null", registered.get());
        // The registered token is stored on the user's session on StubServer, and unregistering
        // clears it.
        assertEquals("push-1", StubServer.voice().session(client.getSessionToken()).notificationToken);
        client.unregisterNotificationToken();
        assertNull(StubServer.voice().session(client.getSessionToken()).notificationToken);

        client.setSubDomain("tenant");
        // A subdomain becomes the first label of the API host, and null returns it to the plain
        // host.
        assertEquals("tenant.localhost", baseUrl(client).host());
        client.setSubDomain(null);
        assertEquals("localhost", baseUrl(client).host());
        assertEquals("NEMT Dispatch Push-to-Talk", client.getAppDetails().name);
    }

    /**
     * Reads the base URL from the Retrofit instance behind the API proxy: the proxy's invocation
     * handler keeps its enclosing Retrofit in the field this$0, which is read by reflection.
     */
    private static com.squareup.okhttp.HttpUrl baseUrl(WellaNorClient client) throws Exception {
        Object handler = Proxy.getInvocationHandler(client.getRequestManager().api);
        Field retrofit = handler.getClass().getDeclaredField("this$0");
        retrofit.setAccessible(true);
        return ((Retrofit) retrofit.get(handler)).baseUrl().url();
    }
}
