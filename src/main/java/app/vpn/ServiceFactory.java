package app.vpn;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import kotlin.jvm.functions.Function0;

/**
 * Each invoke builds a new object: mode 0 a main-looper Handler, 1 a one-thread
 * ScheduledThreadPoolExecutor, anything else a ConcurrentHashMap.
 */
public final class ServiceFactory implements Function0<Object> {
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
                return new ScheduledThreadPoolExecutor(1);
            default:
                return new ConcurrentHashMap<>();
        }
    }
}
