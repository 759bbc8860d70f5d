// Stands in for sing-box's libbox RoutePrefixIterator (gomobile).
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();
    RoutePrefix next();
}
