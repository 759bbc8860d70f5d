/*
 * Sends an explicit broadcast with the action com.drateria.WIDGET_REFRESH to
 * DrateriaAppWidgetProvider, using the VPN service as the context.
 */
package app.vpn;

import android.content.Intent;

import com.drateria.drateria.DrateriaAppWidgetProvider;
import com.drateria.drateria.DrateriaVpnService;

public final class WidgetRefresher {
    public static void sendWidgetRefresh(DrateriaVpnService ctx) {
        Intent intent = new Intent(ctx, DrateriaAppWidgetProvider.class).setAction("com.drateria.WIDGET_REFRESH");
        ctx.sendBroadcast(intent);
    }
}
