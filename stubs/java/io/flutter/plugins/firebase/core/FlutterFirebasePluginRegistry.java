// Stand-in for firebase_core's FlutterFirebasePluginRegistry: the registered Firebase plug-ins;
// didReinitializeFirebaseCore completes once every plug-in has finished its own.
package io.flutter.plugins.firebase.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * This registry lacks firebase_core's getPluginConstantsForFirebaseApp, which gathers each
 * plug-in's constants for an app.
 */
public final class FlutterFirebasePluginRegistry {
    private static final Map<String, FlutterFirebasePlugin> plugins = new ConcurrentHashMap<>();

    private FlutterFirebasePluginRegistry() {
    }

    public static void registerPlugin(String channelName, FlutterFirebasePlugin plugin) {
        plugins.put(channelName, plugin);
    }

    public static Task didReinitializeFirebaseCore() {
        TaskCompletionSource source = new TaskCompletionSource();
        FlutterFirebasePlugin.cachedThreadPool.execute(() -> {
            try {
                for (FlutterFirebasePlugin plugin : plugins.values()) {
                    Tasks.await(plugin.didReinitializeFirebaseCore());
                }
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
