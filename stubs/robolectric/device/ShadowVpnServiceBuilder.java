// Stand-in for the device's VPN subsystem behind VpnService.Builder, which Robolectric can't carry
// on the JVM: a Robolectric shadow that records what the builder is given. establish() opens a real
// tun0 through the native stand-in library (stubs/gojni.c) with the first IPv4 address that it was
// given, and applies no route, DNS server or link state to the machine.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the last tunnel established was given. */
    public static ShadowVpnServiceBuilder established;

    static {
        System.loadLibrary("gojni");
    }

    @RealObject
    private VpnService.Builder realBuilder;

    public int mtu;
    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Unlike Android, which throws IllegalArgumentException on a bad address or prefix length,
        // this stub records anything.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    /** Opens tun0; where it can't, throws IllegalStateException with the reason. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        // Android accepts a tunnel with only IPv6 addresses. This stub throws when there is no
        // IPv4 one.
        String[] address = addresses.stream().filter(a -> a.contains(".")).findFirst()
                .orElseThrow(() -> new IllegalStateException("no IPv4 address")).split("/");
        int fd = openTun(address[0], Integer.parseInt(address[1]));
        // setMtu and setSession work on Robolectric and keep what they are given in the config
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        mtu = config.mtu;
        session = config.session;
        established = this;
        return new TunnelDescriptor(fd);
    }

    @Resetter
    public static void reset() {
        established = null;
    }

    @Override
    public String toString() {
        return "mtu " + mtu + ", addresses " + addresses + ", routes " + routes + ", dns servers "
                + dnsServers + ", allowed apps " + allowedApplications + ", disallowed apps "
                + disallowedApplications + ", session " + session;
    }

    private static native int openTun(String address, int prefixLength);

    private static native void closeFd(int fd);

    /** Holds the tunnel's fd and hands it over with detachFd(), as on a device. */
    static class TunnelDescriptor extends ParcelFileDescriptor {
        private int fd;

        TunnelDescriptor(int fd) {
            super((ParcelFileDescriptor) null);
            this.fd = fd;
        }

        @Override
        public int detachFd() {
            int detached = fd;
            fd = -1;
            return detached;
        }

        @Override
        public void close() {
            if (fd >= 0) {
                closeFd(fd);
                fd = -1;
            }
        }
    }
}
