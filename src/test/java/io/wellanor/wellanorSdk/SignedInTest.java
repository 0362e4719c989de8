/*
 * Gives each subclass test a started stub server, dropped singletons, a cached session and an
 * initialized client. After each test it shuts down recording, playback and the connection.
 * Subclass listeners append event names to events, and await blocks through TestSupport.waitFor
 * until a named event is in that list.
 */
package io.wellanor.wellanorSdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import stubserver.VoiceState;

/**
 * Initializes the client on the server replacement's app with driver mlopez signed in, restored from its session
 * cache as on a restart, and leaves the native engine idle afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This list is shared with subclass listeners, and tests clear it when only a later sequence
     * matters.
     */
    final List<String> events = new ArrayList<>();
    final VoiceState voice = StubServer.voice();
    WellaNorClient client;

    @Before
    public void signIn() throws Exception {
        StubServer.start();
        TestSupport.dropSingletons();
        // Install-time permissions, granted as on a device.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.MODIFY_AUDIO_SETTINGS");
        // The cached user and token are committed before Initialize, so the client finds a session
        // when it starts, with no login call in this setup.
        app.getSharedPreferences(WellaNorClient.FILE_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(WellaNorClient.PREFERENCE_CACHED_USER, "{\"id\":\"" + voice.users("mlopez").get(0).id
                        + "\",\"name\":\"mlopez\"}")
                .putString(WellaNorClient.PREFERENCE_CACHED_TOKEN, "t1").commit();
        WellaNorClient.Initialize(app, new WellaNorConfiguration(voice.app().id, voice.app().key, voice.app().secret));
        client = WellaNorClient.getInstance();
    }

    @After
    public void signOut() {
        // Recording and playback are reset before the client disconnects, and Reset runs last so
        // the next test's Initialize starts over.
        WellaNorClient.resetRecorder();
        WellaNorClient.stopPlay();
        client.disconnect();
        WellaNorClient.Reset();
    }

    void await(String event) throws InterruptedException {
        TestSupport.waitFor(() -> events.contains(event));
    }
}
