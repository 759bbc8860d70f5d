/*
 * Runnable that delivers a deferred reply to a Flutter method call through MainActivity, passing
 * the stored value along with the result callback.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;

import com.drateria.drateria.MainActivity;

/**
 * Mode 0 runs replySuccess; any other mode runs replyError.
 */
public final class ActivityCallTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result callback;
    /**
     * Passed unchanged to either reply method; which one runs depends only on mode.
     */
    public final String value;

    public ActivityCallTask(MethodChannel.Result callback, String value, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.replySuccess(this.callback, this.value);
                return;
            default:
                MainActivity.replyError(this.callback, this.value);
                return;
        }
    }
}
