package compat;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/**
 * Android 11 (R) call kept apart, so callers on older releases never link it.
 */
public final class ExitInfoLoader {

    public static List<ApplicationExitInfo> getHistoricalExitReasons(ActivityManager am, String packageName) {
        // pid 0 and maxNum 0: every record the system keeps for the package.
        return am.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
