package app.vpn;

/**
 * Declares no fields or methods, so it carries no state.
 */
public final class VpnHolder {
}
