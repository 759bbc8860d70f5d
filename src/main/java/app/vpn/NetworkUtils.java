/*
 * Static helpers for the device's networks: choosing an underlying non-VPN network, describing
 * networks and interfaces as text, keeping a short event log and tearing down a network monitor.
 * The event log and the active monitor are static fields of DrateriaPlatformInterface, guarded by
 * the events deque's monitor and by the Companion's monitor.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.drateria.drateria.DrateriaPlatformInterface;

import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import kotlin.Pair;

public final class NetworkUtils {
    private static final String TAG = "DrateriaVpn";

    /**
     * Each non-excluded, non-VPN network with the internet capability scores 10 if validated, plus
     * 3 for ethernet, 2 for Wi-Fi, 1 for cellular and 0 otherwise. For example, validated Wi-Fi
     * scores 12 and beats unvalidated ethernet at 3. Ties keep the network listed first, and null
     * comes back only when no network qualifies.
     */
    public static Pair<Network, NetworkCapabilities> findBestNetwork(ConnectivityManager cm, Network excluded) {
        Pair<Network, NetworkCapabilities> best = null;
        int bestScore = -1;
        for (Network candidate : cm.getAllNetworks()) {
            if (Objects.equals(candidate, excluded)) continue;
            NetworkCapabilities caps = cm.getNetworkCapabilities(candidate);
            if (caps == null) continue;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
            boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            int transportScore;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                transportScore = 3;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                transportScore = 2;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                transportScore = 1;
            } else {
                transportScore = 0;
            }
            int score = (validated ? 10 : 0) + transportScore;
            if (score > bestScore) {
                best = new Pair<>(candidate, caps);
                bestScore = score;
            }
        }
        return best;
    }

    public static String describeCapabilities(NetworkCapabilities caps) {
        if (caps == null) {
            return "caps=?";
        }
        // The transport checks run in the order vpn, wifi, cell, eth, and the first match wins. A
        // validated Wi-Fi network with internet gives "wifi caps=inet,valid", and one with no
        // flags gives "wifi caps=".
        String transport = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cell"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "eth" : "other";
        List<String> flags = new ArrayList<>();
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            flags.add("inet");
        }
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            flags.add("valid");
        }
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
            flags.add("notvpn");
        }
        return transport + " caps=" + String.join(",", flags);
    }

    public static List listInterfaces(ConnectivityManager cm) {
        ArrayList<String> out = new ArrayList<>();
        Network[] allNetworks;
        try {
            allNetworks = cm.getAllNetworks();
        } catch (Exception e) {
            // If listing the networks fails, the result is a single-entry list naming the
            // exception instead of a thrown exception.
            return Collections.singletonList("allNetworks failed: ".concat(e.getClass().getSimpleName()));
        }
        for (Network n : allNetworks) {
            try {
                LinkProperties linkProperties = cm.getLinkProperties(n);
                String name = linkProperties != null ? linkProperties.getInterfaceName() : null;
                int idx = name != null ? getInterfaceIndex(name) : -1;
                out.add((name != null ? name : "?") + " idx=" + idx + " " + describeCapabilities(cm.getNetworkCapabilities(n)));
            } catch (Exception e) {
                out.add("? ".concat(e.getClass().getSimpleName()));
            }
        }
        return out;
    }

    /**
     * Returns -1 when no interface has that name or the lookup throws; the exception is only
     * logged.
     */
    public static int getInterfaceIndex(String linkName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(linkName);
            if (networkInterface != null) {
                return networkInterface.getIndex();
            }
            return -1;
        } catch (Exception e) {
            Log.i(TAG, "getByName(" + linkName + "): " + e.getMessage());
            return -1;
        }
    }

    /**
     * Logs the text with a UTC HH:mm:ss stamp and appends it to a deque of at most 16 entries,
     * where consecutive repeats merge into one entry. For example, the same text at 10:00:00 and
     * 10:00:05 becomes "10:00:00–10:00:05 text ×2".
     */
    public static void logEvent(String text) {
        DateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stamp = format.format(new Date());
        Log.w(TAG, "iface: " + stamp + " " + text);
        synchronized (DrateriaPlatformInterface.events) {
            // The isEmpty check starts a fresh entry when the deque is empty, since there is then
            // no last entry to replace.
            if (text.equals(DrateriaPlatformInterface.lastEventText) && !DrateriaPlatformInterface.events.isEmpty()) {
                DrateriaPlatformInterface.lastEventCount = DrateriaPlatformInterface.lastEventCount + 1;
                DrateriaPlatformInterface.events.removeLast();
                DrateriaPlatformInterface.events.addLast(DrateriaPlatformInterface.lastEventFirstStamp + "–" + stamp
                        + " " + text + " ×" + DrateriaPlatformInterface.lastEventCount);
            } else {
                DrateriaPlatformInterface.lastEventText = text;
                DrateriaPlatformInterface.lastEventFirstStamp = stamp;
                DrateriaPlatformInterface.lastEventCount = 1;
                DrateriaPlatformInterface.events.addLast(stamp + " " + text);
                // Only this branch grows the deque, so trimming the oldest entries here keeps the
                // limit of 16.
                while (DrateriaPlatformInterface.events.size() > 16) {
                    DrateriaPlatformInterface.events.removeFirst();
                }
            }
        }
    }

    /**
     * Anything other than a NetworkMonitorHandle, including null, is ignored.
     */
    public static void stopMonitor(Object handle) {
        NetworkMonitorHandle monitor = handle instanceof NetworkMonitorHandle ? (NetworkMonitorHandle) handle : null;
        if (monitor == null) {
            return;
        }
        // compareAndSet makes the stopper, unregister and thread quit run at most once per handle.
        // An unregister failure is only logged, so the thread is still quit.
        if (monitor.closed.compareAndSet(false, true)) {
            monitor.stopper.invoke();
            try {
                monitor.cm.unregisterNetworkCallback(monitor.callback);
            } catch (Exception e) {
                Log.i(TAG, "iface monitor unregister: " + e.getMessage());
            }
            monitor.thread.quitSafely();
        }
        // Clearing the active reference runs even for a handle that was already closed, but only
        // when it is still the active one, so a newer monitor is left in place.
        synchronized (DrateriaPlatformInterface.Companion) {
            if (DrateriaPlatformInterface.active == monitor) {
                DrateriaPlatformInterface.active = null;
            }
        }
    }
}
