package app.vpn;

import android.app.ApplicationExitInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * ApplicationExitInfo reasons: a short name for each, and the ones that are no death to report.
 */
public final class ExitReasons {

    /**
     * Ends the user or a package change asked for.
     */
    public static final Set<Integer> ignoredReasons = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ApplicationExitInfo.REASON_USER_REQUESTED,
            ApplicationExitInfo.REASON_USER_STOPPED,
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,
            ApplicationExitInfo.REASON_PACKAGE_UPDATED)));

    // Indexed by ApplicationExitInfo.REASON_* (0..16).
    private static final String[] NAMES = {
            "unknown", "exit_self", "signaled", "low_memory", "crash", "crash_native", "anr",
            "initialization_failure", "permission_change", "excessive_resource_usage",
            "user_requested", "user_stopped", "dependency_died", "other", "freezer",
            "package_state_change", "package_updated"
    };

    public static String describe(int reason) {
        return reason >= 0 && reason < NAMES.length ? NAMES[reason] : "reason_" + reason;
    }
}
