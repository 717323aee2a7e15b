/*
 * Checks MainActivity's replies on the "api" channel while no tunnel is up: each test builds its
 * own AndroidHost with consent given and sends one call.
 */
package com.example.android.toyvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndReportsDisconnectedWithNoTunnel() throws Exception {
        assertEquals("disconnected", new AndroidHost(true).call("status", null));
    }

    @Test
    public void stopWithNoTunnelRepliesDisconnected() throws Exception {
        AndroidHost host = new AndroidHost(true);
        assertEquals("disconnected", host.call("stop", null));
        // No start was sent, so stop must not have started the service.
        assertEquals(0, host.serviceStarts);
    }

    @Test
    public void unknownMethodGetsNoReply() throws Exception {
        // AndroidHost.call returns null only when no reply arrives within REPLY_WAIT_MS; a
        // notImplemented reply would come back as text instead.
        assertNull(new AndroidHost(true).call("nosuch", null));
    }

    @Test
    public void apiRepliesWhatTheCoreGaveBack() throws Exception {
        assertEquals("version(1.0)",
                new AndroidHost(true).call("api", Map.of("method", "version", "args", "1.0")));
    }

    @Test
    public void apiWithoutArgsRepliesTheErrorMessage() throws Exception {
        String reply = (String) new AndroidHost(true).call("api", Map.of("method", "ping"));
        assertTrue(reply, reply.startsWith("error:"));
        // The reply must carry a real message, not a null one appended to the prefix.
        assertNotEquals("error:null", reply);
    }
}
