/*
 * Wraps one call to the VPN service's static stop cleanup in a Runnable, so the server, engine,
 * keepTun flag, monitor handle and latch are captured at construction and the cleanup can be
 * handed to a thread or handler.
 */
package app.vpn;

import com.drateria.drateria.DrateriaVpnService;
import com.drateria.drateria.DrateriaXrayEngine;

import io.nekohasekai.libbox.CommandServer;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the VPN service's stop cleanup for the given server and engine.
 */
public final class EngineStopTask implements Runnable {
    public final CommandServer server;
    public final DrateriaXrayEngine engine;
    public final boolean keepTun;
    public final Object payload;
    public final CountDownLatch latch;

    @Override
    public final void run() {
        DrateriaVpnService.runStopVpnCleanup(this.server, this.engine, this.keepTun, this.payload, this.latch);
    }

    /**
     * The network monitor handle is stored in the Object field payload, so the static cleanup
     * receives it untyped; the latch is passed through unchanged.
     */
    public EngineStopTask(CommandServer server, DrateriaXrayEngine engine, boolean keepTun, NetworkMonitorHandle payload, CountDownLatch latch) {
        this.server = server;
        this.engine = engine;
        this.keepTun = keepTun;
        this.payload = payload;
        this.latch = latch;
    }

}
