package app.firebase.bridge;

/**
 * What initialize-core answers for one Firebase app: its name, options and data-collection
 * default.
 */
public final class AppInitResult {
    public String name;
    public AppOptions options;
    public Boolean isAutomaticDataCollectionEnabled;

    public AppInitResult() {
    }
}
