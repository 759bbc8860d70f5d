/*
 * Robolectric tests that drive the firebase_core plug-in the way Dart would. Each test builds a
 * fresh engine, registers the plug-ins, and sends a MethodCall on the
 * "plugins.flutter.io/firebase_core" channel. It then polls the main looper until the Reply
 * records success, error or notImplemented. app() adds extra named apps with fixed options to the
 * shared FirebaseApp registry.
 */
package app.firebase.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import com.drateria.drateria.R;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.android.gms.common.api.internal.BackgroundDetector;
import com.google.firebase.FirebaseApp;
import com.google.android.gms.tasks.TaskCompletionSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseCorePluginTest {
    /**
     * Each callback stores its outcome first and sets done last, so await sees a filled Reply as
     * soon as done is true.
     */
    static class Reply implements MethodChannel.Result {
        volatile boolean done;
        Object value;
        String error;

        public void success(Object r) { value = r; done = true; }
        public void error(String code, String message, Object details) { error = message; done = true; }
        public void notImplemented() { error = "notImplemented"; done = true; }
    }

    Context ctx;
    FlutterEngine engine;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        engine = new FlutterEngine(ctx);
        GeneratedPluginRegistrant.registerWith(engine);
    }

    // Each test's app start creates "[DEFAULT]" anew, as a new process would.
    @After
    public void tearDown() {
        synchronized (FirebaseApp.LOCK) {
            FirebaseApp.INSTANCES.clear();
        }
    }

    Reply send(String method, Object args) {
        Reply reply = new Reply();
        engine.getDartExecutor().getBinaryMessenger().send("plugins.flutter.io/firebase_core", new MethodCall(method, args), reply);
        return reply;
    }

    static Reply await(Reply reply) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s in all, idling the main looper each round so
        // posted replies run. It fails if no reply has come by then.
        for (int i = 0; i < 500 && !reply.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reply.done);
        return reply;
    }

    static FirebaseApp app(String name) {
        // The options give appId "id", which the initializeCore test expects for "second".
        FirebaseApp app = new FirebaseApp(name, new com.google.firebase.FirebaseOptions("id", "key", null, null, "1", null, "p"));
        synchronized (FirebaseApp.LOCK) {
            FirebaseApp.INSTANCES.put(name, app);
        }
        return app;
    }

    @Test
    public void optionsFromResourceAnswerShippedValues() throws Exception {
        // Expected options are built from the shipped resource strings and compared whole with
        // assertEquals.
        AppOptions want = new AppOptions();
        want.apiKey = ctx.getString(R.string.google_api_key);
        want.appId = ctx.getString(R.string.google_app_id);
        want.messagingSenderId = ctx.getString(R.string.gcm_defaultSenderId);
        want.projectId = ctx.getString(R.string.project_id);
        want.storageBucket = ctx.getString(R.string.google_storage_bucket);
        assertEquals(want, await(send("Firebase#optionsFromResource", null)).value);
    }

    @Test
    public void initializeCoreAnswersEachAppAndWaitsForReinitialization() throws Exception {
        // A second app with data collection off, so the answer covers two apps: the default one
        // with true and "second" with false.
        app("second").setDataCollectionDefaultEnabled(false);
        TaskCompletionSource gate = new TaskCompletionSource();
        // Registers a plug-in whose initialisation task only completes when gate is set.
        FlutterFirebasePluginRegistry.registerPlugin("test", gate::getTask);
        List<?> first = (List<?>) await(send("Firebase#initializeCore", null)).value;
        List<String> names = new ArrayList<>();
        for (Object o : first) {
            AppInitResult r = (AppInitResult) o;
            names.add(r.name + "/" + r.isAutomaticDataCollectionEnabled + "/" + r.options.appId);
        }
        // Sorted because the order of the answered apps is not fixed here.
        names.sort(null);
        assertEquals(List.of("[DEFAULT]/true/" + ctx.getString(R.string.google_app_id), "second/false/id"), names);

        // While gate's task is still open, a repeated initializeCore stays pending through 200 ms
        // and an idle. It answers with both apps only after gate.setResult.
        Reply second = send("Firebase#initializeCore", null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.done);
        gate.setResult(null);
        assertEquals(2, ((List<?>) await(second).value).size());
    }

    @Test
    public void appSettingsReachTheAppAndUnknownNameFails() throws Exception {
        FirebaseApp app = FirebaseApp.getInstance();
        List<Boolean> told = new ArrayList<>();
        // The listener plus the forced background state let the test check that enabling automatic
        // resource management notifies listeners with true.
        app.backgroundListeners.add(told::add);
        BackgroundDetector.getInstance().inBackground.set(true);
        try {
            assertNull(await(send("FirebaseApp#setAutomaticResourceManagementEnabled", Map.of("appName", "[DEFAULT]", "enabled", true))).error);
        } finally {
            BackgroundDetector.getInstance().inBackground.set(false);
        }
        assertTrue(app.automaticResourceManagementEnabled.get());
        assertEquals(List.of(true), told);
        assertNull(await(send("FirebaseApp#setAutomaticDataCollectionEnabled", Map.of("appName", "[DEFAULT]", "enabled", false))).error);
        assertFalse(app.isDataCollectionDefaultEnabled());
        // An unknown app name answers with an error whose message contains that name.
        assertTrue(await(send("FirebaseApp#setAutomaticDataCollectionEnabled", Map.of("appName", "nope", "enabled", true))).error.contains("nope"));
    }
}
