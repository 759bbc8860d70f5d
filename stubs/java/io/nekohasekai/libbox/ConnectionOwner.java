// Stands in for sing-box's libbox ConnectionOwner (gomobile); the app never makes one.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
}
