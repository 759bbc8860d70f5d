// Stand-in for the gms BackgroundDetector that Firebase reads: one instance, and the "app is in
// background" flag that the lifecycle callbacks keep.
package com.google.android.gms.common.api.internal;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundDetector {
    private static final BackgroundDetector instance = new BackgroundDetector();
    public final AtomicBoolean inBackground = new AtomicBoolean();

    public static BackgroundDetector getInstance() {
        return instance;
    }

    public boolean isInBackground() {
        return inBackground.get();
    }
}
