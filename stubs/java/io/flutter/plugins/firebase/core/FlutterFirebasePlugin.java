// Stand-in for firebase_core's FlutterFirebasePlugin: the shared thread pool of the Firebase
// plug-ins, and what a plug-in does when firebase_core re-initializes.
package io.flutter.plugins.firebase.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.android.gms.tasks.Task;

public interface FlutterFirebasePlugin {
    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    Task didReinitializeFirebaseCore();
}
