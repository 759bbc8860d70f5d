// Stands in for sing-box's libbox WIFIState (gomobile); the app never makes one.
package io.nekohasekai.libbox;

public final class WIFIState {
}
