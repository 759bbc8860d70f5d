package app.vpn;

import android.os.Handler;
import android.os.Looper;

import cache.ConcurrentCache;
import concurrent.ScheduledExecutor;

/**
 * Each invoke builds a new object: mode 0 a main-looper Handler, 1 a ScheduledExecutor, anything
 * else a ConcurrentCache.
 */
public final class ServiceFactory implements k5.a_2 {
    public final int mode;

    public ServiceFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return new Handler(Looper.getMainLooper());
            case 1:
                return new ScheduledExecutor(1);
            default:
                return new ConcurrentCache();
        }
    }
}
