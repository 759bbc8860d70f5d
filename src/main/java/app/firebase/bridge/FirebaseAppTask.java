package app.firebase.bridge;

import java.util.HashMap;

import com.google.android.gms.common.api.internal.BackgroundDetector;
import com.google.firebase.FirebaseApp;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Changes a setting of the named FirebaseApp and completes the given source; mode picks which
 * setting.
 */
public final class FirebaseAppTask implements Runnable {
    public final int mode;
    public final String appName;
    public final Boolean enabled;
    public final TaskCompletionSource completion;

    @Override
    public final void run() {
        HashMap hashMap;
        final String str = this.appName;
        final Boolean bool = this.enabled;
        final TaskCompletionSource completionSource = this.completion;
        switch (this.mode) {
            case 0:
                hashMap = FirebaseCorePlugin.cache;
                try {
                    FirebaseApp firebaseApp = FirebaseApp.getInstance(str);
                    // Unboxing a null enabled throws here, which the catch hands to the completion
                    // source.
                    boolean enabledValue = bool;
                    firebaseApp.checkNotDeleted();
                    // compareAndSet succeeds only when the value actually changes, so repeating
                    // the same value triggers nothing further.
                    if (firebaseApp.automaticResourceManagementEnabled.compareAndSet(!enabledValue, enabledValue)) {
                        boolean inBackground = BackgroundDetector.getInstance().isInBackground();
                        if (enabledValue && inBackground) {
                            firebaseApp.notifyBackgroundStateChangeListeners(true);
                        } else if (!enabledValue && inBackground) {
                            firebaseApp.notifyBackgroundStateChangeListeners(false);
                        }
                    }
                    completionSource.setResult(null);
                    return;
                } catch (Exception e) {
                    completionSource.setException(e);
                    return;
                }
            default:
                hashMap = FirebaseCorePlugin.cache;
                try {
                    FirebaseApp.getInstance(str).setDataCollectionDefaultEnabled(bool);
                    completionSource.setResult(null);
                    return;
                } catch (Exception e) {
                    completionSource.setException(e);
                    return;
                }
        }
    }

    public FirebaseAppTask(String appName, Boolean enabled, TaskCompletionSource completionSource, int mode) {
        this.mode = mode;
        this.appName = appName;
        this.enabled = enabled;
        this.completion = completionSource;
    }
}
