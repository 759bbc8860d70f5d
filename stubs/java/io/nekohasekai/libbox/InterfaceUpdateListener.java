// Stands in for sing-box's libbox InterfaceUpdateListener (gomobile): the core's side of the default-interface monitor.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
