package io.wellanor.wellanorSdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.VoiceState;

/** Shared by the voice tests: the server replacement's app, the SDK set up on it, and waiting on the main looper. */
public final class VoiceTesting {

    private VoiceTesting() {
    }

    /** Initializes the SDK on the server replacement's app, as the app does, dropping what earlier tests left. */
    public static WellaNorClient client(boolean persistentSession) throws Exception {
        TestSupport.dropSingletons();
        VoiceState.App app = StubServer.voice().app();
        WellaNorConfiguration configuration = new WellaNorConfiguration(app.id, app.key, app.secret);
        configuration.noPersistentSession = !persistentSession;
        WellaNorClient.Initialize(context(), configuration);
        return WellaNorClient.getInstance();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The listeners the app installed: for message events and for the connection. */
    public static List<Object> listeners() {
        return Arrays.asList(f.a().d, WellaNorClient.getInstance().getMessagePusher().b);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
