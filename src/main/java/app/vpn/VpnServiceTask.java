package app.vpn;

import com.drateria.drateria.DrateriaVpnService;

/**
 * Runnable for the two VPN service stop steps; {@code kind} selects the step.
 */
public final class VpnServiceTask implements Runnable {
    public final int kind;
    public final DrateriaVpnService service;
    public final boolean flag;
    public final int value;

    @Override
    public final void run() {
        if (kind != 0) {
            DrateriaVpnService.runStopCompletion(this.service, this.flag, this.value);
            return;
        }
        DrateriaVpnService.runStopVpn(this.service, this.flag, this.value);
    }

    /**
     * Argument order selects the step; swapping it changes which step runs.
     */
    public VpnServiceTask(DrateriaVpnService service, boolean flag, int value) {
        this.kind = 0;
        this.service = service;
        this.flag = flag;
        this.value = value;
    }

    public VpnServiceTask(boolean flag, int value, DrateriaVpnService service) {
        this.kind = 1;
        this.flag = flag;
        this.value = value;
        this.service = service;
    }
}
