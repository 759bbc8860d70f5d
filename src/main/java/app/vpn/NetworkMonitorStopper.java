package app.vpn;

import android.os.Handler;

import com.drateria.drateria.DrateriaPlatformInterface;

import fn.NoArgFunction;

/**
 * Adapts closeMonitor to a no-argument function by capturing the interface and the handler it
 * needs.
 */
public final class NetworkMonitorStopper implements NoArgFunction {
    public final DrateriaPlatformInterface platformInterface;
    public final Handler handler;

    public NetworkMonitorStopper(DrateriaPlatformInterface platformInterface, Handler handler) {
        this.platformInterface = platformInterface;
        this.handler = handler;
    }

    @Override
    public final Object invoke() {
        return DrateriaPlatformInterface.closeMonitor(platformInterface, handler);
    }
}
