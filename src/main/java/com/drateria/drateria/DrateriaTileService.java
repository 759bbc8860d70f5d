package com.drateria.drateria;

import app.vpn.VpnDeathTracker;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Тайл быстрых настроек: при работающем VPN гасит сервис,
 * иначе открывает приложение.
 */
public final class DrateriaTileService extends TileService {

    private final void refresh() { // зеркалит состояние VPN в тайл
        Tile tile = getQsTile();
        if (tile == null) return;
        boolean running = VpnDeathTracker.isVpnRunning();
        tile.setState(running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // Название тайла — строго «Drateria». Состояние — в contentDescription.
        tile.setLabel("Drateria");
        tile.setContentDescription(getString(running
                ? R.string.drateria_status_running : R.string.drateria_status_disconnected));
        tile.updateTile();
    }

    @Override public void onStartListening() {
        super.onStartListening();
        refresh(); // актуальное состояние каждый раз, когда шторка показывает тайл
    }

    @Override public void onClick() {
        super.onClick();
        boolean running = VpnDeathTracker.isVpnRunning();
        // Сервис жив, но держит tun без ядра: VPN не «работает», а сервис всё равно гасим.
        DrateriaVpnService svc = DrateriaVpnService.instance;
        // True only when the VPN is not running but the service still holds the tun without an
        // engine. The click then takes the stop path.
        boolean needsStart = !running && svc != null && svc.isHoldingWithoutEngine();
        // Only when nothing is running or held does the tap open the app. It never starts the VPN.
        if (!running && !needsStart) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // With no launch intent, the tap does nothing and the panel stays open.
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // On Android 14+ the Intent overload of startActivityAndCollapse is not accepted,
                // so a PendingIntent is passed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityAndCollapse(PendingIntent.getActivity(
                            this,
                            0,
                            launch,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    ));
                } else {
                    startActivityAndCollapse(launch);
                }
            }
            return;
        }
        // Флаг by_user говорит сервису, что остановку запросил пользователь.
        Intent stop = new Intent(this, DrateriaVpnService.class);
        stop.setAction("com.drateria.STOP");
        stop.putExtra("by_user", true);
        startService(stop);
        // Состояние гасим сразу, не дожидаясь сервиса.
        DrateriaVpnService.isRunning = false;
        // The tile is redrawn right away, so it reflects the stop before the service processes it.
        refresh();
    }
}
