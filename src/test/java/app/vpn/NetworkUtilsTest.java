/*
 * Robolectric tests for NetworkUtils and the default-interface monitor, built on shadow networks
 * whose capabilities are set by hand. caps() clears the shadow's capabilities first, so each
 * network carries only the transports and capabilities listed. The event log test clears the
 * shared static events list before using it.
 */
package app.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import com.drateria.drateria.DrateriaPlatformInterface;
import com.drateria.drateria.DrateriaVpnService;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final ConnectivityManager cm = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

    private static NetworkCapabilities caps(int[] transports, int... capabilities) {
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        // Clears what newInstance starts with, so rendered strings and network choice depend only
        // on the given lists.
        shadowOf(c).clearCapabilities();
        for (int t : transports) shadowOf(c).addTransportType(t);
        for (int k : capabilities) shadowOf(c).addCapability(k);
        return c;
    }

    private Network add(int id, NetworkCapabilities c) {
        Network n = ShadowNetwork.newInstance(id);
        shadowOf(cm).addNetwork(n, null);
        // A null leaves the network without capabilities; listInterfaces renders that as "caps=?".
        if (c != null) shadowOf(cm).setNetworkCapabilities(n, c);
        return n;
    }

    @Test
    public void eventLogCollapsesRepeatsAndKeepsSixteen() {
        DrateriaPlatformInterface.events.clear();
        // Two identical messages collapse into one entry with a start–end time range and a ×2
        // count.
        NetworkUtils.logEvent("same");
        NetworkUtils.logEvent("same");
        assertEquals(1, DrateriaPlatformInterface.events.size());
        assertTrue(DrateriaPlatformInterface.events.get(0),
                DrateriaPlatformInterface.events.get(0).matches("\\d\\d:\\d\\d:\\d\\d–\\d\\d:\\d\\d:\\d\\d same ×2"));
        // The collapsed entry plus 20 new ones make 21. Keeping 16 drops the five oldest ("same"
        // and e0 to e3), so e4 comes first and e19 last.
        for (int i = 0; i < 20; i++) NetworkUtils.logEvent("e" + i);
        assertEquals(16, DrateriaPlatformInterface.events.size());
        assertTrue(DrateriaPlatformInterface.events.get(0).endsWith(" e4"));
        assertTrue(DrateriaPlatformInterface.events.get(15).endsWith(" e19"));
    }

    @Test
    public void findBestNetworkPrefersValidatedAndSkipsVpnAndExcluded() {
        shadowOf(cm).clearAllNetworks();
        int inet = NetworkCapabilities.NET_CAPABILITY_INTERNET, valid = NetworkCapabilities.NET_CAPABILITY_VALIDATED;
        // Ethernet is not validated, and the VPN is skipped even though it is validated. Wifi is
        // picked over cell; with wifi excluded, cell is picked, not the unvalidated ethernet.
        add(1, caps(new int[]{NetworkCapabilities.TRANSPORT_ETHERNET}, inet));
        Network cell = add(2, caps(new int[]{NetworkCapabilities.TRANSPORT_CELLULAR}, inet, valid));
        add(3, caps(new int[]{NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_ETHERNET}, inet, valid));
        Network wifi = add(4, caps(new int[]{NetworkCapabilities.TRANSPORT_WIFI}, inet, valid));
        assertEquals(wifi, NetworkUtils.findBestNetwork(cm, null).getFirst());
        assertEquals(cell, NetworkUtils.findBestNetwork(cm, wifi).getFirst());
    }

    @Test
    public void describeCapabilitiesAndListInterfacesRender() {
        NetworkCapabilities vpnOverWifi = caps(new int[]{NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN},
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The VPN transport is named even with wifi also present. Capabilities print as
        // inet,valid,notvpn whatever order they were given in.
        assertEquals("vpn caps=inet,valid,notvpn", NetworkUtils.describeCapabilities(vpnOverWifi));
        assertEquals("cell caps=", NetworkUtils.describeCapabilities(caps(new int[]{NetworkCapabilities.TRANSPORT_CELLULAR})));
        shadowOf(cm).clearAllNetworks();
        Network named = add(1, caps(new int[]{NetworkCapabilities.TRANSPORT_ETHERNET}));
        LinkProperties lp = new LinkProperties();
        // No such interface exists on the host, so its index renders as -1.
        lp.setInterfaceName("nosuch0");
        shadowOf(cm).setLinkProperties(named, lp);
        // A network with neither link properties nor capabilities renders as "? idx=-1 caps=?".
        add(2, null);
        List<String> lines = NetworkUtils.listInterfaces(cm);
        // Sorted because the order in which networks are listed is not fixed.
        lines.sort(null);
        assertEquals(Arrays.asList("? idx=-1 caps=?", "nosuch0 idx=-1 eth caps="), lines);
    }

    @Test
    public void monitorStartsAndStopsAcrossKotlinAndJava() throws Exception {
        DrateriaVpnService svc = Robolectric.buildService(DrateriaVpnService.class).get();
        DrateriaPlatformInterface p = new DrateriaPlatformInterface(svc);
        InterfaceUpdateListener l = (name, index, metered, expensive) -> { };
        // Starting the monitor publishes a static handle. Closing it clears that handle, marks
        // both the interface and the handle closed, and unregisters the callback from the
        // ConnectivityManager.
        p.startDefaultInterfaceMonitor(l);
        NetworkMonitorHandle h = DrateriaPlatformInterface.active;
        assertNotNull(h);
        p.closeDefaultInterfaceMonitor(l);
        assertNull(DrateriaPlatformInterface.active);
        assertTrue(p.monitorClosed && h.closed.get());
        assertFalse(shadowOf(p.cm).getNetworkCallbacks().contains(h.callback));
    }
}
