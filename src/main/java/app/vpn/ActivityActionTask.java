/*
 * Runnable that forwards a deferred activity request to MainActivity. The constructor taking
 * intent flags as a String sets mode 0, which calls openApp. The one taking a Uri sets mode 1,
 * which calls openUri. Both pass the same label, package name, token, key and Flutter result
 * callback.
 */
package app.vpn;

import android.net.Uri;

import io.flutter.plugin.common.MethodChannel;

import com.drateria.drateria.MainActivity;

public final class ActivityActionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final MethodChannel.Result callback;
    public final String key;
    public final String label;
    public final String packageName;
    /**
     * Holds the String intent flags in mode 0 and the Uri in mode 1; run casts it by mode, so mode
     * and payload type must stay paired as the constructors set them.
     */
    public final Comparable payload;
    public final String token;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.openApp(this.activity, this.label, this.packageName, this.callback, this.token, this.key, (String) this.payload);
                return;
            default:
                MainActivity.openUri(this.activity, (Uri) this.payload, this.label, this.packageName, this.token, this.key, this.callback);
                return;
        }
    }

    public ActivityActionTask(MainActivity activity, String label, String packageName, MethodChannel.Result callback, String token, String key, String intentFlags) {
        this.mode = 0;
        this.activity = activity;
        this.label = label;
        this.packageName = packageName;
        this.callback = callback;
        this.token = token;
        this.key = key;
        this.payload = intentFlags;
    }

    public ActivityActionTask(MainActivity activity, Uri uri, String label, String packageName, String token, String key, MethodChannel.Result callback) {
        this.mode = 1;
        this.activity = activity;
        this.payload = uri;
        this.label = label;
        this.packageName = packageName;
        this.token = token;
        this.key = key;
        this.callback = callback;
    }
}
