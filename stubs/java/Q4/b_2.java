// Stand-in for the crashlytics Flutter plug-in: a(plugin, app) says whether crashlytics collection
// is on, the crashlytics flag if set, else the app's data-collection default.
package Q4;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.FirebaseApp;

public final class b_2 {
    public static Object a(b_2 plugin, FirebaseApp app) {
        Boolean enabled = FirebaseCrashlytics.getInstance().collectionEnabled;
        return enabled != null ? enabled : app.isDataCollectionDefaultEnabled();
    }
}
