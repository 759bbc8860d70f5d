/*
 * Bundles what a running network monitor needs for teardown: the ConnectivityManager, its
 * registered callback, the HandlerThread and the stopper. NetworkUtils.stopMonitor uses closed,
 * which starts false, to run that teardown at most once.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

public final class NetworkMonitorHandle {
    public final ConnectivityManager cm;
    public final NetworkMonitorCallback callback;
    public final HandlerThread thread;
    public final NetworkMonitorStopper stopper;
    public final AtomicBoolean closed;

    public NetworkMonitorHandle(ConnectivityManager cm, NetworkMonitorCallback callback, HandlerThread thread, NetworkMonitorStopper stopper) {
        this.cm = cm;
        this.callback = callback;
        this.thread = thread;
        this.stopper = stopper;
        this.closed = new AtomicBoolean(false);
    }
}
