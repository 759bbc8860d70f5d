/*
 * Runs one of two VPN service stop steps with the same keepTun flag and int value: kind 0 runs
 * runStopVpn and kind 1 runs runStopCompletion.
 */
package app.vpn;

import com.drateria.drateria.DrateriaVpnService;

/**
 * Runnable for the two VPN service stop steps; {@code kind} selects the step.
 */
public final class VpnServiceTask implements Runnable {
    public final int kind;
    public final DrateriaVpnService service;
    public final boolean keepTun;
    public final int value;

    @Override
    public final void run() {
        if (kind != 0) {
            DrateriaVpnService.runStopCompletion(this.service, this.keepTun, this.value);
            return;
        }
        DrateriaVpnService.runStopVpn(this.service, this.keepTun, this.value);
    }

    /**
     * The two constructors differ only in parameter order, and that order alone selects kind:
     * service first gives 0, keepTun first gives 1.
     */
    public VpnServiceTask(DrateriaVpnService service, boolean keepTun, int value) {
        this.kind = 0;
        this.service = service;
        this.keepTun = keepTun;
        this.value = value;
    }

    public VpnServiceTask(boolean keepTun, int value, DrateriaVpnService service) {
        this.kind = 1;
        this.keepTun = keepTun;
        this.value = value;
        this.service = service;
    }
}
