package app.firebase.bridge;

import android.content.Context;


import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;

import java.util.HashMap;

import com.google.firebase.FirebaseOptions;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Host side of firebase_core: each call on its channel runs a task on the Firebase thread pool and
 * answers with what the task's completion source receives.
 */
public final class FirebaseCorePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final HashMap cache = new HashMap();
    public Context context;
    public boolean reinitialized;
    private MethodChannel channel;

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        this.context = binding.getApplicationContext();
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "plugins.flutter.io/firebase_core");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        this.channel.setMethodCallHandler(null);
        this.channel = null;
        this.context = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        TaskCompletionSource completionSource = new TaskCompletionSource();
        Runnable task;
        switch (call.method) {
            case "Firebase#optionsFromResource":
                task = new FirebaseInitTask(this, completionSource, 0);
                break;
            case "Firebase#initializeCore":
                task = new FirebaseInitTask(this, completionSource, 1);
                break;
            case "FirebaseApp#setAutomaticResourceManagementEnabled":
                task = new FirebaseAppTask(call.argument("appName"), call.argument("enabled"), completionSource, 0);
                break;
            case "FirebaseApp#setAutomaticDataCollectionEnabled":
                task = new FirebaseAppTask(call.argument("appName"), call.argument("enabled"), completionSource, 1);
                break;
            default:
                result.notImplemented();
                return;
        }
        // The listener runs on the main thread, where channel replies belong.
        completionSource.getTask().addOnCompleteListener(done -> {
            Exception e = done.getException();
            if (e == null) {
                result.success(done.getResult());
            } else {
                result.error("firebase_core", e.getMessage(), null);
            }
        });
        FlutterFirebasePlugin.cachedThreadPool.execute(task);
    }

    public static AppOptions toMap(FirebaseOptions firebaseOptions) {
        AppOptions options = new AppOptions();
        options.apiKey = firebaseOptions.apiKey;
        options.appId = firebaseOptions.applicationId;
        options.messagingSenderId = firebaseOptions.gcmSenderId;
        options.projectId = firebaseOptions.projectId;
        options.databaseUrl = firebaseOptions.databaseUrl;
        options.gaTrackingId = firebaseOptions.gaTrackingId;
        options.storageBucket = firebaseOptions.storageBucket;
        return options;
    }
}
