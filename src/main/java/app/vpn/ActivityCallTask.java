package app.vpn;

import io.flutter.plugin.common.MethodChannel;

import com.drateria.drateria.MainActivity;

/**
 * Mode 0 runs invokeValueCallback; any other mode runs invokeCallback.
 */
public final class ActivityCallTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result callback;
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
                MainActivity.invokeValueCallback(this.callback, this.value);
                return;
            default:
                MainActivity.invokeCallback(this.callback, this.value);
                return;
        }
    }
}
