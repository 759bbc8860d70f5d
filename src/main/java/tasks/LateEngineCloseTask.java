package tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.vpn.SessionKeepalive;
import app.vpn.SessionResult;

import com.drateria.drateria.DrateriaVpnService;

import java.util.ArrayList;

/**
 * Kind 3 is the keepalive's session check, run on its own thread. Any other kind throws when run.
 */
public final class LateEngineCloseTask implements Runnable {
    public final int kind;
    public final Context context;
    public final ArrayList<String> hosts;
    public final String token;
    public final SharedPreferences prefs;

    public LateEngineCloseTask(Context context, ArrayList<String> hosts, String token, SharedPreferences prefs, int kind) {
        this.kind = kind;
        this.context = context;
        this.hosts = hosts;
        this.token = token;
        this.prefs = prefs;
    }

    @Override
    public final void run() {
        if (kind != 3) throw new IllegalStateException("kind " + kind);
        try {
            SessionResult result = SessionKeepalive.INSTANCE.checkSession(context, hosts, token);
            if (result == SessionResult.OK) {
                prefs.edit().putLong("last_ok_ms", System.currentTimeMillis()).apply();
            } else if (result == SessionResult.SESSION_CLOSED && DrateriaVpnService.isRunning) {
                // A closed session ends the running tunnel; the kill switch still decides whether
                // the TUN is held.
                DrateriaVpnService.lastError = "session closed";
                context.startService(new Intent(context, DrateriaVpnService.class)
                        .setAction("com.drateria.STOP").putExtra("by_user", false));
            }
        } finally {
            // Cleared whatever the outcome, so the next hourly run may check again.
            SessionKeepalive.checkInFlight = false;
        }
    }
}
