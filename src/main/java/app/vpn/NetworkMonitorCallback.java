/*
 * Forwards Android network callbacks to one of two receivers chosen by kind. For kind 0, each
 * event is dropped once the platform interface's monitorClosed is set; otherwise the network is
 * tracked, its latest capabilities or link properties are cached in the interface's maps, and the
 * change is pushed with a reason tag. When the network in use is lost, the best remaining network
 * is looked up, logged and pushed instead. For other kinds, a list built from the capabilities is
 * posted to the receiver's handler, and a loss schedules a delayed runnable.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.drateria.drateria.DrateriaPlatformInterface;

import java.util.ArrayList;

import kotlin.Pair;

/**
 * Network callback shared by the platform interface's interface monitor (kind 0) and the
 * connectivity event receiver (any other kind).
 */
public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Selects the role: 0 means target is a DrateriaPlatformInterface, any other value means
     * target is a v4.b_2.
     */
    public final int kind;
    /**
     * Cast to DrateriaPlatformInterface or v4.b_2 depending on kind; a mismatched pair fails with
     * ClassCastException at the first callback.
     */
    public final Object target;

    @Override
    public final void onAvailable(Network network) {
        if (kind != 0) {
            v4.b_2 receiver = (v4.b_2) target;
            // onAvailable has no capabilities argument, so they are fetched from the
            // ConnectivityManager held in receiver.m.m before the list is posted to the receiver's
            // handler.
            ArrayList list = v4.a_2.a(((ConnectivityManager) receiver.m.m).getNetworkCapabilities(network));
            receiver.o.post(new Y.i_2(21, receiver, list));
            return;
        }
        DrateriaPlatformInterface platform = (DrateriaPlatformInterface) target;
        if (platform.monitorClosed) return;
        platform.track(network);
        platform.pushNetwork(network, "available", true);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        if (kind != 0) {
            v4.b_2 receiver = (v4.b_2) target;
            ArrayList list = v4.a_2.a(caps);
            receiver.o.post(new Y.i_2(21, receiver, list));
            return;
        }
        DrateriaPlatformInterface platform = (DrateriaPlatformInterface) target;
        if (platform.monitorClosed) return;
        platform.track(network);
        platform.capsSeen.put(network, caps);
        platform.pushNetwork(network, "caps", true);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
        if (kind != 0) {
            // The non-zero role adds nothing for link property changes and keeps the default
            // behaviour.
            super.onLinkPropertiesChanged(network, lp);
            return;
        }
        DrateriaPlatformInterface platform = (DrateriaPlatformInterface) target;
        if (platform.monitorClosed) return;
        platform.track(network);
        platform.lpSeen.put(network, lp);
        platform.pushNetwork(network, "link", true);
    }

    @Override
    public final void onLost(Network network) {
        if (kind != 0) {
            v4.b_2 receiver = (v4.b_2) target;
            // The loss is not handled at once: a runnable is posted to run 500 ms later.
            receiver.o.postDelayed(new B4.j_2(29, receiver), 500L);
            return;
        }
        DrateriaPlatformInterface platform = (DrateriaPlatformInterface) target;
        if (platform.monitorClosed) return;
        // Cached entries are dropped for every lost network, including one that is then ignored
        // below.
        platform.lpSeen.remove(network);
        platform.capsSeen.remove(network);
        // Only the loss of trackedNetwork or underlyingNetwork triggers a switch.
        if (!network.equals(platform.trackedNetwork) && !network.equals(platform.underlyingNetwork)) {
            Log.i("DrateriaVpn", "iface monitor: lost a network not in use — ignored");
            return;
        }
        platform.trackedNetwork = null;
        Network next = null;
        try {
            // A failure in the search is logged and leaves next null, so the loss is still pushed.
            Pair<Network, NetworkCapabilities> best = NetworkUtils.findBestNetwork(platform.cm, network);
            if (best != null) next = best.getFirst();
        } catch (Exception e) {
            Log.w("DrateriaVpn", "best network after loss: " + e.getMessage());
        }
        String nextName = (next != null) ? platform.nameOf(next) : null;
        // With no replacement, the log shows next=none and pushNetwork receives null.
        if (nextName == null) nextName = "none";
        NetworkUtils.logEvent("lost the network in use; next=" + nextName + "; now=[" + String.join("; ", NetworkUtils.listInterfaces(platform.cm)) + "]");
        platform.pushNetwork(next, "lost", true);
    }

    public NetworkMonitorCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
