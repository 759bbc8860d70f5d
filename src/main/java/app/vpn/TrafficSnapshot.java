/*
 * Immutable sample of four TUN traffic counters, the packets and bytes coming from the TUN and
 * going to it, with value equality over all four. TrafficStallDetector reads only the two packet
 * counts.
 */
package app.vpn;

public final class TrafficSnapshot {
    public final long fromTunPackets;
    public final long fromTunBytes;
    public final long toTunPackets;
    public final long toTunBytes;

    public TrafficSnapshot(long fromTunPackets, long fromTunBytes, long toTunPackets, long toTunBytes) {
        this.fromTunPackets = fromTunPackets;
        this.fromTunBytes = fromTunBytes;
        this.toTunPackets = toTunPackets;
        this.toTunBytes = toTunBytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TrafficSnapshot)) {
            return false;
        }
        TrafficSnapshot other = (TrafficSnapshot) o;
        if (fromTunPackets != other.fromTunPackets) {
            return false;
        }
        if (fromTunBytes != other.fromTunBytes) {
            return false;
        }
        if (toTunPackets != other.toTunPackets) {
            return false;
        }
        return toTunBytes == other.toTunBytes;
    }

    @Override
    public final int hashCode() {
        // Combines the four counters' hashes in field order with the multiplier 31, so equal
        // snapshots always hash alike.
        int result = Long.hashCode(fromTunPackets) * 31;
        result = (Long.hashCode(fromTunBytes) + result) * 31;
        result = (Long.hashCode(toTunPackets) + result) * 31;
        return Long.hashCode(toTunBytes) + result;
    }

    @Override
    public final String toString() {
        // Produces, for example, "Snapshot(fromTunPackets=5, fromTunBytes=600, toTunPackets=4,
        // toTunBytes=480)".
        return new StringBuilder("Snapshot(fromTunPackets=").append(fromTunPackets)
                .append(", fromTunBytes=").append(fromTunBytes)
                .append(", toTunPackets=").append(toTunPackets).append(", toTunBytes=")
                .append(toTunBytes).append(")").toString();
    }
}
