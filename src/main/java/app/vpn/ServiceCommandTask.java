/*
 * Runs one of the VPN service's static timer or cleanup steps, chosen by kind, with an int value
 * and the service. Kind 0 runs the hold watchdog, 1 the temporary exclusion expiry, 2 the start
 * cleanup, 3 a stop if current, 4 the start failure hold, 5 the generation check, and any other
 * kind the generation timeout.
 */
package app.vpn;

import com.drateria.drateria.DrateriaVpnService;

/**
 * Runnable shared by several VPN service tasks; {@code kind} selects the task.
 */
public final class ServiceCommandTask implements Runnable {
    public final int kind;
    public final int value;
    public final DrateriaVpnService service;

    @Override
    public final void run() {
        // Kind 1 skips the switch, which covers only 2 and above, and reaches the exclusion
        // expiry.
        if (kind != 0) {
            if (kind != 1) {
                switch (kind) {
                    case 2:
                        DrateriaVpnService.runStartVpnCleanup(this.value, this.service);
                        return;
                    case 3:
                        DrateriaVpnService.stopVpnIfCurrent(this.value, this.service);
                        return;
                    case 4:
                        DrateriaVpnService.runStartFailureHold(this.value, this.service);
                        return;
                    case 5:
                        DrateriaVpnService.runGenerationCheck(this.value, this.service);
                        return;
                    default:
                        DrateriaVpnService.runGenerationTimeout(this.value, this.service);
                        return;
                }
            }
            DrateriaVpnService.runTempExclusionExpiry(this.value, this.service);
            return;
        }
        DrateriaVpnService.runHoldWatchdog(this.value, this.service);
    }

    public ServiceCommandTask(int value, DrateriaVpnService service, int kind) {
        this.kind = kind;
        this.value = value;
        this.service = service;
    }

    /**
     * This constructor differs from the one above only in parameter order, so callers can pass
     * either the service or the value first; both store the same fields.
     */
    public ServiceCommandTask(DrateriaVpnService service, int value, int kind) {
        this.kind = kind;
        this.service = service;
        this.value = value;
    }
}
