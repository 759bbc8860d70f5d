// Stand-in for com.google.firebase.FirebaseApp: the registry INSTANCES of live apps under LOCK,
// initializeApp(context) (the default app from the resources' options), getInstance(name) and
// getInstance() (the default app), and the settings that the core plug-in changes; a null
// data-collection default restores the default, on.
package com.google.firebase;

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

    public static final Object LOCK = new Object();
    public static final Map<String, FirebaseApp> INSTANCES = new HashMap<>();

    private final String name;
    public final AtomicBoolean automaticResourceManagementEnabled = new AtomicBoolean(false);
    public final FirebaseOptions options;
    public final List<BackgroundStateChangeListener> backgroundListeners = new CopyOnWriteArrayList<>();
    private volatile Boolean dataCollectionDefault;

    public FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    /** Registers "[DEFAULT]" with the options of the app's resources; null when they have none. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get("[DEFAULT]");
            if (app == null) {
                FirebaseOptions options = FirebaseOptions.fromResource(context);
                if (options == null) {
                    return null;
                }
                app = new FirebaseApp("[DEFAULT]", options);
                INSTANCES.put("[DEFAULT]", app);
            }
            return app;
        }
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get(name.trim());
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist. Available app names: " + INSTANCES.keySet());
            }
            return app;
        }
    }

    public String getName() {
        return name;
    }

    public static FirebaseApp getInstance() {
        return getInstance("[DEFAULT]");
    }

    /** An app is live while the registry holds it. */
    public void checkNotDeleted() {
        synchronized (LOCK) {
            if (INSTANCES.get(name) != this) {
                throw new IllegalStateException("FirebaseApp was deleted");
            }
        }
    }

    public void notifyBackgroundStateChangeListeners(boolean background) {
        for (BackgroundStateChangeListener listener : backgroundListeners) {
            listener.onBackgroundStateChanged(background);
        }
    }

    public void setDataCollectionDefaultEnabled(Boolean enabled) {
        checkNotDeleted();
        dataCollectionDefault = enabled;
    }

    public boolean isDataCollectionDefaultEnabled() {
        checkNotDeleted();
        Boolean enabled = dataCollectionDefault;
        return enabled == null || enabled;
    }
}
