package com.drateria.drateria;

import app.vpn.TrafficSnapshot;

import android.util.Log;

/**
 * Чтение счётчиков hev-socks5-tunnel через прослойку hev_stats.
 *
 * ОТКАЗОСТОЙЧИВО: либа или символ могут отсутствовать. Тогда read() отдаёт null,
 * а причина один раз пишется в лог и доступна через getUnavailableReason().
 * НИКОГДА не валим приложение UnsatisfiedLinkError'ом из-за статистики.
 */
public final class HevStats {

    public static final HevStats INSTANCE = new HevStats();

    private static final Object lock = new Object();

    private static volatile boolean loaded;
    private static volatile boolean loadAttempted;
    private static volatile boolean unavailableLogged;
    private static volatile String unavailableReason;

    private HevStats() {}

    /** Причина, почему счётчики недоступны, либо null если всё ок/ещё не проверяли. */
    public final String getUnavailableReason() {
        // Stays null until the first failure is recorded, then keeps that first reason for good.
        return unavailableReason;
    }

    /** Грузит либу один раз. true — можно звать read(); false — счётчиков нет. */
    private final boolean ensureLoaded() {
        if (loaded) return true;
        // A finished failed attempt returns false here without taking the lock.
        if (loadAttempted) return loaded;

        synchronized (lock) {
            if (loaded) return true;
            if (loadAttempted) return false;
            try {
                System.loadLibrary("hev_stats");
                loaded = true;
            } catch (Throwable t) {
                // Marked only once the load has failed, so it is never attempted again, while a
                // load still running is waited for under the lock.
                loadAttempted = true;
                String message = t.getMessage();
                logUnavailableOnce("прослойка не загрузилась: "
                        + (message != null ? message : t.getClass().getSimpleName()));
                return false;
            }
        }
        return true;
    }

    /**
     * Однократная запись причины: сколько бы раз ни звали,
     * причина не размазывается по логу.
     */
    private final void logUnavailableOnce(String reason) {
        if (unavailableLogged) return;
        unavailableLogged = true;
        // Only the first reason is stored. A later failure with a different cause does not replace
        // it.
        unavailableReason = reason;
        Log.w(
                "HevStats",
                "счётчики hev недоступны (" + reason + ") — сторож зависшего hev выключен");
    }

    /** null — статистика недоступна; иначе снимок четырёх счётчиков. */
    public final TrafficSnapshot read() {
        // When the library did not load, read() returns null without touching the native method.
        if (!ensureLoaded()) return null;
        long[] stats;
        try {
            // A load can succeed while the call still fails, so the call is guarded separately.
            stats = nativeStats();
        } catch (Throwable t) {
            String message = t.getMessage();
            logUnavailableOnce("вызов упал: "
                    + (message != null ? message : t.getClass().getSimpleName()));
            return null;
        }
        // A null array or one shorter than four is treated as unavailable. Elements past index 3
        // are ignored.
        if (stats == null || stats.length < 4) {
            logUnavailableOnce("символа hev_socks5_tunnel_stats нет в загруженной libhev");
            return null;
        }
        return new TrafficSnapshot(stats[0], stats[1], stats[2], stats[3]);
    }

    /** Статус прослойки: сама причина недоступности либо "ok". */
    public final String status() {
        // read() is called only for its side effect of recording a failure reason, so status() is
        // correct even when nothing else called read() first.
        read();
        String reason = unavailableReason;
        return reason != null ? reason : "ok";
    }

    private static final native long[] nativeStats();
}
