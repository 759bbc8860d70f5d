/*
 * Runnable that runs one of two Firebase core startup jobs and hands the outcome to a
 * TaskCompletionSource. Mode 0 loads FirebaseOptions from the Android resources of the plugin's
 * context and returns them as a map. Any other mode gathers every registered FirebaseApp,
 * initializes each through AppInitTask, and returns the AppInitResult values in snapshot order.
 * Exceptions inside the try are set as the task's exception.
 */
package app.firebase.bridge;

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;

import java.util.ArrayList;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class FirebaseInitTask implements Runnable {
    public final int mode;
    public final TaskCompletionSource completion;
    public final FirebaseCorePlugin plugin;

    @Override
    public final void run() {
        FirebaseCorePlugin firebaseCorePlugin = this.plugin;
        final TaskCompletionSource completionSource = this.completion;
        switch (this.mode) {
            case 0:
                firebaseCorePlugin.getClass();
                try {
                    FirebaseOptions firebaseOptionsFromResource = FirebaseOptions.fromResource(firebaseCorePlugin.context);
                    // A null from fromResource is reported as a descriptive exception rather than
                    // as a result.
                    if (firebaseOptionsFromResource == null) {
                        completionSource.setException(new Exception("Failed to load FirebaseOptions from resource. Check that you have defined values.xml correctly."));
                        return;
                    } else {
                        completionSource.setResult(FirebaseCorePlugin.toMap(firebaseOptionsFromResource));
                        return;
                    }
                } catch (Exception e) {
                    completionSource.setException(e);
                    return;
                }
            default:
                firebaseCorePlugin.getClass();
                try {
                    // Only the first run on a plugin skips waiting; every later run blocks until
                    // the registry's reinitialization task completes before listing apps.
                    if (!firebaseCorePlugin.reinitialized) {
                        firebaseCorePlugin.reinitialized = true;
                    } else {
                        Tasks.await(FlutterFirebasePluginRegistry.didReinitializeFirebaseCore());
                    }
                    ArrayList<FirebaseApp> apps;
                    // The instance map is copied while holding FirebaseApp.LOCK, so the loop below
                    // works on a fixed snapshot.
                    synchronized (FirebaseApp.LOCK) {
                        apps = new ArrayList<>(FirebaseApp.INSTANCES.values());
                    }
                    ArrayList<AppInitResult> results = new ArrayList<>(apps.size());
                    // Each app is initialized on the plugin's thread pool and awaited in turn.
                    for (FirebaseApp firebaseApp : apps) {
                        TaskCompletionSource appCompletion = new TaskCompletionSource();
                        FlutterFirebasePlugin.cachedThreadPool.execute(new AppInitTask(firebaseCorePlugin, firebaseApp, appCompletion));
                        // Tasks.await blocks this thread and throws if the app's task failed, so
                        // one failing app fails the whole result.
                        results.add((AppInitResult) Tasks.await(appCompletion.getTask()));
                    }
                    completionSource.setResult(results);
                    return;
                } catch (Exception e) {
                    completionSource.setException(e);
                    return;
                }
        }
    }

    public FirebaseInitTask(FirebaseCorePlugin firebaseCorePlugin, TaskCompletionSource completionSource, int mode) {
        this.mode = mode;
        this.plugin = firebaseCorePlugin;
        this.completion = completionSource;
    }
}
