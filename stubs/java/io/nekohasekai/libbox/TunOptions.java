// Stands in for sing-box's libbox TunOptions (gomobile): the tun inbound the core asks the app to open.
package io.nekohasekai.libbox;

public interface TunOptions {
    int getMTU();
    RoutePrefixIterator getInet4Address();
    RoutePrefixIterator getInet6Address();
    RoutePrefixIterator getInet4RouteRange();
    RoutePrefixIterator getInet6RouteRange();
    boolean getAutoRoute();
    StringBox getDNSServerAddress() throws Exception;
}
