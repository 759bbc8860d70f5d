package setup;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.vpn.ServiceCommandTask;

import com.drateria.drateria.DrateriaVpnService;

import java.util.Map;

/**
 * Per-app part of the TUN setup, shared by both engines just before establish().
 */
public final class TunBuilderSetup {

    /**
     * excludeSelf leaves the app's own package out of the tunnel: xray-core does not protect() its
     * sockets, so they must bypass the TUN this way. Apps with an unexpired temporary exclusion are
     * left out too, and the service is told when each exclusion runs out.
     */
    public static void configure(DrateriaVpnService service, VpnService.Builder builder, boolean excludeSelf) {
        if (excludeSelf) exclude(builder, service.getPackageName());
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> e : service.getTempExclusions().entrySet()) {
            if (e.getValue() <= now) continue;
            exclude(builder, e.getKey());
            new Handler(Looper.getMainLooper()).postDelayed(
                    new ServiceCommandTask(service.getGeneration(), service, 1), e.getValue() - now);
        }
    }

    private static void exclude(VpnService.Builder builder, String packageName) {
        try {
            builder.addDisallowedApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("DrateriaVpn", "приложение не исключено из туннеля: " + packageName);
        }
    }
}
