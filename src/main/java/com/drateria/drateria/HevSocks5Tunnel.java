package com.drateria.drateria;

import android.util.Log;

/**
 * Вход в libhev-socks5-tunnel.so.
 *
 * Загрузка либы ЛЕНИВАЯ и ОТКАЗОСТОЙЧИВАЯ: отсутствующий .so НЕ должен валить приложение,
 * вместо UnsatisfiedLinkError вызывающий получает понятную причину в getUnavailableReason().
 */
public final class HevSocks5Tunnel {

    /**
     * Once loadError is set it is never cleared, so a failed load is not retried for the life of
     * the process.
     */
    private static final String TAG = "HevSocks5Tunnel";

    public static final HevSocks5Tunnel INSTANCE = new HevSocks5Tunnel();

    private static final Object loadLock = new Object();

    private static volatile boolean loaded;
    private static volatile String loadError;
    private static volatile Thread lastThread;

    private HevSocks5Tunnel() {}

    public final Thread getLastThread() {
        return lastThread;
    }

    public final void setLastThread(Thread thread) {
        lastThread = thread;
    }

    /** Грузит либу один раз, под замком. Идемпотентно. */
    private final void ensureLoaded() {
        // Fast path without the lock. The check is repeated under the lock so only one thread ever
        // calls System.loadLibrary.
        if (loaded || loadError != null) return;
        synchronized (loadLock) {
            if (loaded || loadError != null) return;
            try {
                // Catching Throwable turns UnsatisfiedLinkError and any other load failure into a
                // recorded reason instead of a crash.
                System.loadLibrary("hev-socks5-tunnel");
                loaded = true;
                Log.i(TAG, "libhev-socks5-tunnel.so loaded");
            } catch (Throwable t) {
                String message = t.getMessage();
                // A non-null loadError is itself the failure flag, so a null message falls back to
                // the class name to keep it non-null.
                loadError = message != null ? message : t.getClass().getSimpleName();
                Log.e(TAG, "libhev-socks5-tunnel.so failed to load", t);
            }
        }
    }

    /** Есть ли нативный tunnel. При отсутствии/крахе либы — false и ПРИЧИНА в getUnavailableReason(). */
    public final boolean isAvailable() {
        ensureLoaded();
        // After ensureLoaded, either loaded is true or loadError is set.
        return loaded;
    }

    public final String getUnavailableReason() {
        ensureLoaded();
        return loadError;
    }

    /** Запуск hev с YAML-конфигом. */
    public static final native int startWithYaml(String yaml, int tunFd);

    /** Остановка hev. */
    public static final native void stop();
}
