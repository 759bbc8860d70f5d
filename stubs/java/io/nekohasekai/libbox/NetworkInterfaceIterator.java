// Stands in for sing-box's libbox NetworkInterfaceIterator (gomobile).
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
