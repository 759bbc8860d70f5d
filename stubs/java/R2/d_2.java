// Stand-in for FirebaseCrashlytics: a() is the instance, b(Boolean) sets its collection flag
// (null = follow the app's data-collection default).
package R2;

public final class d_2 {
    private static final d_2 instance = new d_2();
    public volatile Boolean collectionEnabled;

    public static d_2 a() {
        return instance;
    }

    public void b(Boolean enabled) {
        collectionEnabled = enabled;
    }
}
