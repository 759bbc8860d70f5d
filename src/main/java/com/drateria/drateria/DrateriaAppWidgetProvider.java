/*
 * Draws each home-screen widget instance from the VPN state. The dot image follows isVpnRunning,
 * the title is fixed, and the status line comes from the service's current notification text,
 * falling back to running/stopped strings when that text is empty. onUpdate redraws the ids the
 * system passes in, while onReceive redraws every instance of this provider when it receives
 * ACTION_REFRESH. Tapping opens the app's launch activity.
 */
package com.drateria.drateria;

import app.vpn.VpnDeathTracker;
import app.vpn.WidgetRefresher;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen виджет «Хлебушек»: показывает состояние VPN и текст его
 * foreground-уведомления; тап по виджету открывает приложение.
 */
public final class DrateriaAppWidgetProvider extends AppWidgetProvider {

    /**
     * onReceive matches this action and then redraws every placed instance, so a broadcast
     * carrying it must be delivered to this provider.
     */
    public static final String ACTION_REFRESH = "com.drateria.WIDGET_REFRESH";

    public static final WidgetRefresher Companion = new WidgetRefresher();

    private final void updateOne(Context context, AppWidgetManager mgr, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_drateria);
        boolean running = VpnDeathTracker.isVpnRunning();

        views.setImageViewResource(
                R.id.widget_dot,
                running ? R.drawable.ic_tile_connected : R.drawable.ic_tile_disconnected);
        views.setTextViewText(R.id.widget_title, "Drateria");
        // Состояние — текст foreground-уведомления; пока его нет — по флагу running.
        String status = DrateriaVpnService.currentNotificationText;
        if (status.length() <= 0) {
            status = running
                    ? context.getString(R.string.drateria_status_running)
                    : context.getString(R.string.drateria_status_stopped);
        }
        views.setTextViewText(R.id.widget_status, status);

        // Тап = открыть приложение, НЕ запуск VPN.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and in
        // that case the widget is drawn without a click handler.
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all instances share one PendingIntent,
            // refreshed on each redraw.
            PendingIntent pi = PendingIntent.getActivity(
                    context, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_root, pi);
        }

        // This replaces the instance's whole remote view, so every field must be set on views
        // before the call.
        mgr.updateAppWidget(widgetId, views);
    }

    /** По ACTION_REFRESH перерисовывает ВСЕ активные инстансы виджета. */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Super still runs, so the standard update broadcasts reach onUpdate, and the refresh
        // action is handled in addition.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, DrateriaAppWidgetProvider.class);
            // This returns an empty array when no instance is placed, and then the loop does
            // nothing.
            int[] ids = mgr.getAppWidgetIds(cn);
            for (int id : ids) updateOne(context, mgr, id);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) updateOne(context, appWidgetManager, id);
    }
}
