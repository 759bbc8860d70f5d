/*
 * Runnable that applies one setting to a named FirebaseApp and reports the outcome through a
 * TaskCompletionSource: mode 0 toggles automatic resource management, and any other mode sets the
 * data-collection default. Either way the source gets a null result on success or the caught
 * exception, so callers wait on its task rather than on run itself.
 */
package app.firebase.bridge;

import com.google.android.gms.common.api.internal.BackgroundDetector;
import com.google.firebase.FirebaseApp;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class FirebaseAppTask implements Runnable {
    public final int mode;
    public final String appName;
    public final Boolean enabled;
    public final TaskCompletionSource completion;

    @Override
    public final void run() {
        final TaskCompletionSource completionSource = this.completion;
        switch (this.mode) {
            case 0:
                try {
                    FirebaseApp firebaseApp = FirebaseApp.getInstance(this.appName);
                    // Unboxing happens inside the try, so a null enabled ends up as the task's
                    // exception.
                    boolean enabledValue = this.enabled;
                    firebaseApp.checkNotDeleted();
                    // compareAndSet(!v, v) succeeds only when the flag actually flips; listeners
                    // are told only then and only while the app is in the background, so enabling
                    // in background notifies true and enabling in foreground notifies nobody.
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
                try {
                    FirebaseApp.getInstance(this.appName).setDataCollectionDefaultEnabled(this.enabled);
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
