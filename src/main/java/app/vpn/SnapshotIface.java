/*
 * Immutable description of one interface: its index, a usable flag and a text desc. Equality
 * covers all three fields, hashCode agrees with it, and desc may be null. toString gives, for
 * example, "SnapIface(index=3, usable=true, desc=wlan0)".
 */
package app.vpn;

import java.util.Objects;

public final class SnapshotIface {
    public final int index;
    public final boolean usable;
    public final String desc;

    /**
     * The parameter order is index, desc, usable, which differs from the field order.
     */
    public SnapshotIface(int index, String desc, boolean usable) {
        this.index = index;
        this.usable = usable;
        this.desc = desc;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SnapshotIface)) {
            return false;
        }
        SnapshotIface other = (SnapshotIface) o;
        if (index != other.index) {
            return false;
        }
        if (usable != other.usable) {
            return false;
        }
        if (!Objects.equals(desc, other.desc)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(index) * 31;
        result = (Boolean.hashCode(usable) + result) * 31;
        return Objects.hashCode(desc) + result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("SnapIface(index=").append(index)
                .append(", usable=").append(usable).append(", desc=").append(desc).append(")").toString();
    }
}
