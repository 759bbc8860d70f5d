// Stand-in for com.google.firebase.FirebaseApp (≡ M2.g_2): the registry l of live apps under lock
// k, initializeApp(context) (the default app from the resources' options), getInstance(name), e()
// (the default app), a() (checkNotDeleted), b (name), e (automatic resource management),
// l(boolean) (tell background-state listeners), m(Boolean) (set the data-collection default; null
// restores the default, on).
package M2;

import android.content.Context;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FirebaseApp {
    public interface BackgroundStateChangeListener {
        void onBackgroundStateChanged(boolean background);
    }

    public static final Object k = new Object();
    public static final Map<String, FirebaseApp> l = new HashMap<>();

    public final String b;
    public final AtomicBoolean e = new AtomicBoolean(false);
    public final FirebaseOptions options;
    public final List<BackgroundStateChangeListener> backgroundListeners = new CopyOnWriteArrayList<>();
    private volatile Boolean dataCollectionDefault;

    public FirebaseApp(String name, FirebaseOptions options) {
        this.b = name;
        this.options = options;
    }

    /** Registers "[DEFAULT]" with the options of the app's resources; null when they have none. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (k) {
            FirebaseApp app = l.get("[DEFAULT]");
            if (app == null) {
                FirebaseOptions options = FirebaseOptions.fromResource(context);
                if (options == null) {
                    return null;
                }
                app = new FirebaseApp("[DEFAULT]", options);
                l.put("[DEFAULT]", app);
            }
            return app;
        }
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (k) {
            FirebaseApp app = l.get(name.trim());
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist. Available app names: " + l.keySet());
            }
            return app;
        }
    }

    public static FirebaseApp e() {
        return getInstance("[DEFAULT]");
    }

    /** An app is live while the registry holds it. */
    public void a() {
        synchronized (k) {
            if (l.get(b) != this) {
                throw new IllegalStateException("FirebaseApp was deleted");
            }
        }
    }

    public void l(boolean background) {
        for (BackgroundStateChangeListener listener : backgroundListeners) {
            listener.onBackgroundStateChanged(background);
        }
    }

    public void m(Boolean enabled) {
        a();
        dataCollectionDefault = enabled;
    }

    public boolean isDataCollectionDefaultEnabled() {
        a();
        Boolean enabled = dataCollectionDefault;
        return enabled == null || enabled;
    }
}
