// Stand-in for firebase_core's FlutterFirebasePluginRegistry: the registered Firebase plug-ins;
// didReinitializeFirebaseCore completes once every plug-in has finished its own.
package io.flutter.plugins.firebase.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import R.Tasks;
import n2.Task;
import n2.TaskCompletionSource;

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
                source.b(null);
            } catch (Exception e) {
                source.a(e);
            }
        });
        return source.a;
    }
}
