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

/**
 * Initializes the client with a signed-in user, restored from its session cache as on a restart,
 * and leaves the native engine idle afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInTest {

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    WellaNorClient client;

    @Before
    public void signIn() throws Exception {
        TestSupport.dropSingletons();
        // Install-time permissions, granted as on a device.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.MODIFY_AUDIO_SETTINGS");
        app.getSharedPreferences(WellaNorClient.FILE_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(WellaNorClient.PREFERENCE_CACHED_USER, "{\"id\":\"u1\",\"name\":\"Driver One\"}")
                .putString(WellaNorClient.PREFERENCE_CACHED_TOKEN, "t1").commit();
        WellaNorClient.Initialize(app, new WellaNorConfiguration("PPTHITS", "key", "secret"));
        client = WellaNorClient.getInstance();
    }

    @After
    public void signOut() {
        WellaNorClient.resetRecorder();
        WellaNorClient.stopPlay();
        client.disconnect();
        WellaNorClient.Reset();
    }

    void await(String event) throws InterruptedException {
        TestSupport.waitFor(() -> events.contains(event));
    }
}
