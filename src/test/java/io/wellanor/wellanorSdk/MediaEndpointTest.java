/*
 * Drives the stub voice server's media upload as the seeded user jcarter in Dispatch. Each request
 * alters one part at a time and must be refused with its own status code, and no message may be
 * stored. A final pair checks that a message id is accepted only once.
 */
package io.wellanor.wellanorSdk;

import static io.wellanor.wellanorSdk.VoiceTesting.jwt;
import static io.wellanor.wellanorSdk.VoiceTesting.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.VoiceState;

/** The voice service replacement's media endpoint refuses what the app did not sign, and what its user may not post. */
@RunWith(RobolectricTestRunner.class)
public class MediaEndpointTest {

    @Test
    public void eachCheckRefusesAndStoresNothing() throws Exception {
        StubServer.start();
        VoiceState voice = StubServer.voice();
        String user = voice.users("jcarter").get(0).id;
        String channel = voice.channels(c -> c.name.equals("Dispatch")).get(0).id;
        // Seconds since the epoch, the unit the jwt expiry argument takes here: now + 60 is a
        // minute ahead and now - 1 is a second gone.
        long now = System.currentTimeMillis() / 1000;

        // Each lambda rewrites one element of the request parts that upload hands it before
        // sending. The third argument is the message id, which is looked up again below.
        assertEquals(401, upload(user, channel, "key", p -> p[1] = p[1].replace(voice.app().key, "other-key")));
        assertEquals(401, upload(user, channel, "app", p -> p[0] = p[0].replace(voice.app().id, "OTHER")));
        assertEquals(401, upload(user, channel, "body", p -> p[2] = p[2].replace("{}", "{\"text\":\"x\"}")));
        assertEquals(401, upload(user, channel, "signature", p -> p[4] = "other-secret"));
        assertEquals(401, upload(user, channel, "forged", p -> p[3] = jwt("other-secret", user, now + 60)));
        assertEquals(401, upload(user, channel, "expired", p -> p[3] = jwt(voice.app().secret, user, now - 1)));
        assertEquals(401, upload(user, channel, "nobody", p -> p[3] = ""));
        String other = voice.channels(c -> c.name.equals("Fleet Maintenance")).get(0).id;
        // An untouched request still gets 403 when the channel, Fleet Maintenance, is one this
        // user may not post to.
        assertEquals(403, upload(user, other, "stranger", p -> { }));
        for (String id : new String[]{"key", "app", "body", "signature", "forged", "expired", "nobody", "stranger"}) {
            assertNull(id, voice.message(id));
        }

        // Sending the same id a second time is refused with 422, and exactly one message with that
        // id stays stored.
        assertEquals(201, upload(user, channel, "once", p -> { }));
        assertEquals(422, upload(user, channel, "once", p -> { }));
        assertEquals(1, voice.messages(voice.channel(channel)).stream().filter(m -> m.id.equals("once")).count());
    }
}
