// Stand-in for the device's VPN subsystem behind VpnService.protect(int), which Robolectric answers
// with false: a Robolectric shadow that answers true for an open socket. It extends Robolectric's
// ShadowVpnService, so that prepare and setPrepareResult keep working.
package device;

import android.net.VpnService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnServiceDevice extends ShadowVpnService {

    @Implementation
    protected boolean protect(int socket) {
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + socket)).toString()
                    .startsWith("socket:");
        } catch (IOException e) {
            return false;
        }
    }
}
