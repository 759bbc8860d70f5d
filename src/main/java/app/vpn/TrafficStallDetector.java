package app.vpn;

/**
 * Detects a stalled tunnel: the TUN keeps delivering packets to us
 * (fromTun advances) while nothing goes back to it (toTun packets flat)
 * for a long stretch.
 *
 * The first observation, and every observation in which packets went back
 * to the TUN, baselines the counters and clears suspicion.
 */
public final class TrafficStallDetector {

    private static final long FROM_TUN_DELTA_MIN = 20;
    private static final long STALL_WINDOW_MS = 30000;

    public boolean started;
    public long lastToTunPackets;
    public long lastFromTunPackets;
    /**
     * -1 means no stall is being timed. Any negative value counts as unset.
     */
    public long stallStartMs = -1;
    public long stallBaselinePackets;

    public final boolean isStalled(long nowMs, TrafficSnapshot sample) {
        long toTunPackets = sample.toTunPackets;
        long fromTunPackets = sample.fromTunPackets;
        if (!this.started) {
            this.started = true;
            this.lastToTunPackets = toTunPackets;
            this.lastFromTunPackets = fromTunPackets;
            return false;
        } else {
            // Any change in toTun packets, up or down, ends suspicion and re-baselines both
            // counters.
            if (toTunPackets != this.lastToTunPackets) {
                this.lastToTunPackets = toTunPackets;
                this.lastFromTunPackets = fromTunPackets;
                this.stallStartMs = -1;
                return false;
            } else {
                // Timing starts only on the first sample where fromTun rises while toTun is flat.
                // The baseline is the fromTun count taken before that rise.
                if (this.stallStartMs < 0 && fromTunPackets > this.lastFromTunPackets) {
                    this.stallStartMs = nowMs;
                    this.stallBaselinePackets = this.lastFromTunPackets;
                }
                this.lastFromTunPackets = fromTunPackets;
                long stallStart = this.stallStartMs;
                // Example: at t=1000 fromTun moves from 50 to 55 with toTun flat, so the baseline
                // is 50. At t=31000 fromTun is 70: 30000 ms have elapsed and the delta is 20, so
                // this returns true. It keeps returning true until toTun changes.
                return stallStart >= 0 && nowMs - stallStart >= STALL_WINDOW_MS && fromTunPackets - this.stallBaselinePackets >= FROM_TUN_DELTA_MIN;
            }
        }
    }
}
