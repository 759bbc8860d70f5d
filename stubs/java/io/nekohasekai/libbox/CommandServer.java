// Stands in for sing-box's libbox CommandServer (gomobile), the running core as the app sees it: start()
// does to the platform what the core does with a config (openTun with the config's tun inbound, the
// default-interface monitor, getInterfaces, localDNSTransport); close() ends the monitor. It carries no
// traffic.
package io.nekohasekai.libbox;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CommandServer {
    private final PlatformInterface platform;
    private final InterfaceUpdateListener listener = this::updateDefaultInterface;
    /** What the core holds: the TUN descriptor, the interface list, the DNS transport and the last pushed default interface. */
    public volatile int tunFd = -1;
    public volatile List<NetworkInterface> interfaces = new ArrayList<>();
    public volatile LocalDNSTransport dnsTransport;
    public volatile String defaultInterfaceName;
    public volatile int defaultInterfaceIndex = -1;
    public volatile int defaultInterfaceUpdates;

    public CommandServer(PlatformInterface platform) {
        this.platform = platform;
    }

    public void start(String config) throws Exception {
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) tunFd = platform.openTun(new Tun(inbound));
        }
        platform.startDefaultInterfaceMonitor(listener);
        readInterfaces();
        dnsTransport = platform.localDNSTransport();
    }

    public void close() throws Exception {
        platform.closeDefaultInterfaceMonitor(listener);
    }

    // The core looks a pushed interface up in a fresh interface list.
    private void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained) {
        defaultInterfaceName = name;
        defaultInterfaceIndex = index;
        defaultInterfaceUpdates++;
        try {
            readInterfaces();
        } catch (Exception e) {
            Log.w("libbox", "getInterfaces: " + e);
        }
    }

    private void readInterfaces() throws Exception {
        List<NetworkInterface> list = new ArrayList<>();
        NetworkInterfaceIterator it = platform.getInterfaces();
        while (it.hasNext()) list.add(it.next());
        interfaces = list;
    }

    /** The tun inbound: "address" and "route_address" (CIDR lists), "mtu", "auto_route". */
    private static final class Tun implements TunOptions {
        final List<RoutePrefix> inet4 = new ArrayList<>(), inet6 = new ArrayList<>();
        final List<RoutePrefix> route4 = new ArrayList<>(), route6 = new ArrayList<>();
        final int mtu;
        final boolean autoRoute;
        final String dns;

        Tun(JSONObject inbound) throws Exception {
            mtu = inbound.optInt("mtu", 9000);
            autoRoute = inbound.optBoolean("auto_route");
            split(inbound.optJSONArray("address"), inet4, inet6);
            if (inbound.has("route_address")) {
                split(inbound.getJSONArray("route_address"), route4, route6);
            } else {
                // Without route_address every family the tun has an address in is routed.
                if (!inet4.isEmpty()) route4.add(new RoutePrefix("0.0.0.0", 0));
                if (!inet6.isEmpty()) route6.add(new RoutePrefix("::", 0));
            }
            // The core answers DNS at the address after its own first one.
            List<RoutePrefix> own = inet4.isEmpty() ? inet6 : inet4;
            if (own.isEmpty()) {
                dns = null;
            } else {
                byte[] a = InetAddress.getByName(own.get(0).address()).getAddress();
                for (int i = a.length - 1; i >= 0 && ++a[i] == 0; i--) { }
                dns = InetAddress.getByAddress(a).getHostAddress();
            }
        }

        private static void split(JSONArray cidrs, List<RoutePrefix> v4, List<RoutePrefix> v6) throws JSONException {
            for (int i = 0; cidrs != null && i < cidrs.length(); i++) {
                String cidr = cidrs.getString(i);
                int slash = cidr.indexOf('/');
                RoutePrefix p = new RoutePrefix(cidr.substring(0, slash), Integer.parseInt(cidr.substring(slash + 1)));
                (p.address().contains(":") ? v6 : v4).add(p);
            }
        }

        private static RoutePrefixIterator iterate(List<RoutePrefix> list) {
            Iterator<RoutePrefix> it = list.iterator();
            return new RoutePrefixIterator() {
                @Override public boolean hasNext() { return it.hasNext(); }
                @Override public RoutePrefix next() { return it.next(); }
            };
        }

        @Override public int getMTU() { return mtu; }
        @Override public RoutePrefixIterator getInet4Address() { return iterate(inet4); }
        @Override public RoutePrefixIterator getInet6Address() { return iterate(inet6); }
        @Override public RoutePrefixIterator getInet4RouteRange() { return iterate(route4); }
        @Override public RoutePrefixIterator getInet6RouteRange() { return iterate(route6); }
        @Override public boolean getAutoRoute() { return autoRoute; }

        @Override
        public StringBox getDNSServerAddress() throws Exception {
            if (dns == null) throw new Exception("tun inbound has no address");
            return new StringBox(dns);
        }
    }
}
