package app.vpn;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;
import java.util.List;

/**
 * The interface list that getInterfaces hands to the core, walked once in list order.
 */
public final class InterfaceList implements NetworkInterfaceIterator {
    private final Iterator<NetworkInterface> it;

    public InterfaceList(List<NetworkInterface> list) {
        this.it = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public NetworkInterface next() {
        return it.next();
    }
}
