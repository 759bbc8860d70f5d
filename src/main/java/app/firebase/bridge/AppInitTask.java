package app.firebase.bridge;

import M2.FirebaseApp;
import n2.TaskCompletionSource;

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
            result.name = this.app.b;
            result.options = FirebaseCorePlugin.toMap(this.app.options);
            result.isAutomaticDataCollectionEnabled = this.app.isDataCollectionDefaultEnabled();
            this.completion.b(result);
        } catch (Exception e) {
            this.completion.a(e);
        }
    }

    public AppInitTask(FirebaseCorePlugin firebaseCorePlugin, FirebaseApp firebaseApp, TaskCompletionSource completionSource) {
        this.plugin = firebaseCorePlugin;
        this.app = firebaseApp;
        this.completion = completionSource;
    }
}
