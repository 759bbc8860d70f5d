/*
 * Value object holding Firebase app configuration strings as public mutable fields, with equality
 * and hashing over all fourteen of them. equals and hashCode use the same field set, so instances
 * that are equal also hash alike and can serve as map keys.
 */
package app.firebase.bridge;

import java.util.Objects;

public final class AppOptions {
    public String apiKey;
    public String appId;
    public String androidClientId;
    public String bundleId;
    public String databaseUrl;
    public String gaTrackingId;
    public String googleAppId;
    public String iosBundleId;
    public String iosClientId;
    public String messagingSenderId;
    public String oauthClientId;
    public String projectId;
    public String projectNumber;
    public String storageBucket;

    public AppOptions() {
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || AppOptions.class != obj.getClass()) {
            return false;
        }
        AppOptions appOptions = (AppOptions) obj;
        // apiKey, appId, messagingSenderId and projectId are compared with a direct equals call,
        // so on the receiver they must be non-null; the other ten go through Objects.equals, where
        // two nulls count as equal.
        return this.apiKey.equals(appOptions.apiKey) && this.appId.equals(appOptions.appId) && this.messagingSenderId.equals(appOptions.messagingSenderId) && this.projectId.equals(appOptions.projectId) && Objects.equals(this.databaseUrl, appOptions.databaseUrl) && Objects.equals(this.storageBucket, appOptions.storageBucket) && Objects.equals(this.gaTrackingId, appOptions.gaTrackingId) && Objects.equals(this.androidClientId, appOptions.androidClientId) && Objects.equals(this.googleAppId, appOptions.googleAppId) && Objects.equals(this.bundleId, appOptions.bundleId) && Objects.equals(this.iosClientId, appOptions.iosClientId) && Objects.equals(this.iosBundleId, appOptions.iosBundleId) && Objects.equals(this.oauthClientId, appOptions.oauthClientId) && Objects.equals(this.projectNumber, appOptions.projectNumber);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.apiKey, this.appId, this.messagingSenderId, this.projectId, this.databaseUrl, this.storageBucket, this.gaTrackingId, this.androidClientId, this.googleAppId, this.bundleId, this.iosClientId, this.iosBundleId, this.oauthClientId, this.projectNumber);
    }
}
