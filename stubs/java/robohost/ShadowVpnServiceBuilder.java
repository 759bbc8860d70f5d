// Host stand-in (Robolectric shadow) for VpnService.Builder where Robolectric cannot run it: the String
// forms of addAddress/addRoute/addDnsServer (its JDK has no InetAddress.parseNumericAddress), the
// installed-app check behind addAllowedApplication/addDisallowedApplication, and establish(), which gives
// one end of a datagram socket pair as the TUN and keeps the other end and the configuration for a caller.
package robohost;

import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

@Implements(VpnService.Builder.class)
@SuppressWarnings("unchecked")
public class ShadowVpnServiceBuilder {
    /** What the last establish() set up (session, mtu, addresses, routes, dnsServers, allowed/disallowedApplications, blocking, ...). */
    public static volatile VpnConfig lastConfig;
    /** The far end of the last TUN: a write is a packet into the TUN, a read a packet out of it. */
    public static volatile ParcelFileDescriptor tunPeer;

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            VpnConfig config = (VpnConfig) field("mConfig");
            config.addresses = (List<LinkAddress>) field("mAddresses");
            config.routes = (List<RouteInfo>) field("mRoutes");
            ParcelFileDescriptor tun = openEnd(), peer = openEnd();
            HostFd.socketPair(tun.getFileDescriptor(), peer.getFileDescriptor());
            ParcelFileDescriptor old = tunPeer;
            if (old != null) old.close();
            tunPeer = peer;
            lastConfig = config;
            return tun;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object field(String name) throws ReflectiveOperationException {
        Field f = VpnService.Builder.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(builder);
    }

    private static ParcelFileDescriptor openEnd() throws IOException {
        File f = File.createTempFile("tun", null);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
        f.delete();
        return pfd;
    }

    // A numeric literal only, never a name lookup, as Android's parseNumericAddress.
    private static InetAddress numeric(String address) {
        try {
            if (address.indexOf(':') >= 0 || address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            // falls through
        }
        throw new IllegalArgumentException("Not a numeric address: " + address);
    }
}
