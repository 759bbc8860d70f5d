package compat;

import android.net.VpnService;

/**
 * Android 10 (Q) Builder call kept apart, so callers on older releases never link it.
 */
public final class ForegroundServiceCompat {

    public static void applyApi29(VpnService.Builder builder) {
        // The VPN network is reported unmetered, as openTun does for sing-box.
        builder.setMetered(false);
    }
}
