// Stands in for sing-box's libbox StringIterator (gomobile).
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();
    int len();
    String next();
}
