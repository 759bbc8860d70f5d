/*
 * Zero-argument function that passes the captured platform interface and handler to
 * DrateriaPlatformInterface.closeMonitor and returns Unit. NetworkUtils.stopMonitor invokes it as
 * the first teardown step, before the callback is unregistered.
 */
package app.vpn;

import android.os.Handler;

import com.drateria.drateria.DrateriaPlatformInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NetworkMonitorStopper implements Function0<Unit> {
    public final DrateriaPlatformInterface platformInterface;
    public final Handler handler;

    public NetworkMonitorStopper(DrateriaPlatformInterface platformInterface, Handler handler) {
        this.platformInterface = platformInterface;
        this.handler = handler;
    }

    @Override
    public final Unit invoke() {
        DrateriaPlatformInterface.closeMonitor(platformInterface, handler);
        return Unit.INSTANCE;
    }
}
