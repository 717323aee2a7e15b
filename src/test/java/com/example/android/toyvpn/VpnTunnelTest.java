/*
 * Drives the start and stop path on Robolectric: each test sends "start" with a space-separated
 * config built by start(), reads what the builder recorded from
 * ShadowVpnServiceBuilder.established, and checks through NetworkInterface whether tun0 exists.
 * Tests cover consent, a second start, sticky restarts, destroy and a config one field short.
 */
package com.example.android.toyvpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import api.Api;

import device.ShadowVpnServiceBuilder;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {

    /** The start arguments for a config of the given length: mode, DNS family and excluded apps. */
    private static Map<String, Object> start(int fields, String mode, String family, String excluded) {
        String[] ss = new String[32];
        Arrays.fill(ss, "x");
        ss[0] = mode;
        ss[1] = "org.example.browser";
        ss[3] = family;
        ss[15] = "9.9.9.9";
        ss[16] = "2620:fe::fe";
        ss[31] = excluded;
        return Map.of("s", String.join(" ", Arrays.copyOf(ss, fields)));
    }

    /**
     * Runs even after a failed assertion, so a tunnel left up, as the restart test leaves it,
     * can't reach the next test.
     */
    @After
    public void stopCore() {
        // no tunnel outlives a test, whatever it left running
        Api.stop();
    }

    @Test
    public void startBuildsTheTunnelFromTheConfigAndStopTearsItDown() throws Exception {
        // With a null prepare result no consent intent is started, so the host has no dialog to
        // answer.
        ShadowVpnService.setPrepareResult(null); // consent given earlier
        AndroidHost host = new AndroidHost(true);
        assertEquals("connected", host.call("start", start(32, "direct", "4", "s:")));
        ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.established;
        assertEquals(1500, tunnel.mtu);
        assertEquals(List.of("172.19.0.2/30", "fdfe:dcba:9876::2/126"), tunnel.addresses);
        assertEquals(List.of("0.0.0.0/1", "128.0.0.0/1", "::/1", "8000::/1", "2000::/3"),
                tunnel.routes);
        // Family "4" expects only field 15's server; the second start, with "6", expects only
        // field 16's.
        assertEquals(List.of("9.9.9.9"), tunnel.dnsServers);
        // In "direct" mode the test expects field 1's app as the only allowed one; in "proxy" mode
        // the lines after "s:" become disallowed apps.
        assertEquals(List.of("org.example.browser"), tunnel.allowedApplications);
        assertEquals(List.of(), tunnel.disallowedApplications);
        assertEquals("connected", host.call("status", null));
        assertEquals("disconnected", host.call("stop", null));
        // getByName returns null once no interface has that name, so stop must have closed the fd
        // that establish() opened.
        assertNull(NetworkInterface.getByName("tun0"));

        assertEquals("connected", host.call("start", start(32, "proxy", "6", "s:a\nb")));
        tunnel = ShadowVpnServiceBuilder.established;
        assertEquals(List.of("2620:fe::fe"), tunnel.dnsServers);
        assertEquals(List.of(), tunnel.allowedApplications);
        assertEquals(List.of("a", "b"), tunnel.disallowedApplications);
    }

    @Test
    public void consentDialogDeclinedStartsNoServiceAndAcceptedDoes() throws Exception {
        AndroidHost declining = new AndroidHost(false);
        assertEquals("disconnected", declining.call("start", start(32, "direct", "4", "s:")));
        assertEquals(0, declining.serviceStarts);

        AndroidHost accepting = new AndroidHost(true);
        assertEquals("connected", accepting.call("start", start(32, "direct", "4", "s:")));
        assertEquals(1, accepting.serviceStarts);
    }

    @Test
    public void startWhileUpStartsNoServiceAndStickyRestartReplacesTheSession() throws Exception {
        AndroidHost host = new AndroidHost(true);
        assertEquals("connected", host.call("start", start(32, "direct", "4", "s:")));
        // A second start while up still replies "connected" but starts no second service.
        assertEquals("connected", host.call("start", start(32, "direct", "4", "s:")));
        assertEquals(1, host.serviceStarts);

        ShadowVpnServiceBuilder first = ShadowVpnServiceBuilder.established;
        host.restartService(host.service.get());
        // The restart builds a new tunnel, so established holds another builder and tun0 still
        // exists.
        assertNotSame(first, ShadowVpnServiceBuilder.established);
        assertNotNull(NetworkInterface.getByName("tun0"));
    }

    @Test
    public void destroyAfterTheReplyAndRestartAfterProcessDeathCrashNothing() throws Exception {
        AndroidHost host = new AndroidHost(true);
        assertEquals("connected", host.call("start", start(32, "direct", "4", "s:")));
        // revoking the VPN destroys the service after the start has had its reply
        host.service.destroy();
        shadowOf(getMainLooper()).idle();
        assertNull(NetworkInterface.getByName("tun0"));

        // after the process was killed, the sticky service restarts with nothing set
        ToyVpnService.pendingCall = null;
        ToyVpnService.statusReply = null;
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on the vpn thread goes to the default handler instead of failing the test,
        // so it is collected here; finally puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            host.restartService(Robolectric.buildService(ToyVpnService.class).create().get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void configTooShortRepliesTheErrorAndLeavesNoTunnel() throws Exception {
        AndroidHost host = new AndroidHost(true);
        // With 31 fields the config has no index 31, and the reply carries the exception's message
        // after "error:".
        assertEquals("error:Index 31 out of bounds for length 31",
                host.call("start", start(31, "direct", "4", "s:")));
        assertNull(NetworkInterface.getByName("tun0"));
    }
}
