package app.firebase.bridge;

import com.google.firebase.FirebaseApp;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Builds one app's initialize result and completes the given source with it.
 */
public final class AppInitTask implements Runnable {
    public final FirebaseCorePlugin plugin;
    public final FirebaseApp app;
    public final TaskCompletionSource completion;

    @Override
    public final void run() {
        try {
            AppInitResult result = new AppInitResult();
            result.name = this.app.getName();
            result.options = FirebaseCorePlugin.toMap(this.app.options);
            result.isAutomaticDataCollectionEnabled = this.app.isDataCollectionDefaultEnabled();
            this.completion.setResult(result);
        } catch (Exception e) {
            this.completion.setException(e);
        }
    }

    public AppInitTask(FirebaseCorePlugin firebaseCorePlugin, FirebaseApp firebaseApp, TaskCompletionSource completionSource) {
        this.plugin = firebaseCorePlugin;
        this.app = firebaseApp;
        this.completion = completionSource;
    }
}
