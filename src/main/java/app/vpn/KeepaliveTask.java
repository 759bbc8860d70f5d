/*
 * Session keepalive check that reposts itself every hour on SessionKeepalive's handler. When an
 * attempt is due and an auth token and hosts are present, it starts a background thread with the
 * hosts, token and preferences. State lives in the "drateria_session_keepalive" preferences and in
 * SessionKeepalive's static checkInFlight flag, which is set here before that thread starts.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import hosting.TaskHost;
import tasks.LateEngineCloseTask;
import kotlin.text.StringsKt;

public final class KeepaliveTask implements Runnable {
    public final int kind;

    public KeepaliveTask() {
        kind = 0;
    }

    /**
     * The host argument is not stored; this constructor only sets kind 1.
     */
    public KeepaliveTask(TaskHost host) {
        kind = 1;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    Context context = SessionKeepalive.context;
                    // Skipped when no context is set or when a check is already in flight. The
                    // reschedule below still happens.
                    if (context != null && !SessionKeepalive.checkInFlight) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("drateria_session_keepalive", Context.MODE_PRIVATE);
                        long currentTimeMillis = System.currentTimeMillis();
                        long scheduleDueTime = SessionKeepalive.scheduleDueTime(sharedPreferences);
                        long lastOkMs = sharedPreferences.getLong("last_ok_ms", 0L);
                        long lastTryMs = sharedPreferences.getLong("last_try_ms", 0L);
                        boolean due = currentTimeMillis >= scheduleDueTime;
                        // Both stale checks treat a missing value (0) as stale and otherwise need
                        // 72,000,000 ms, which is 20 hours. For example, a try 19 hours ago blocks
                        // a new one even when the schedule is due.
                        boolean okStale = lastOkMs <= 0 || currentTimeMillis - lastOkMs >= 72000000L;
                        boolean tryStale = lastTryMs <= 0 || currentTimeMillis - lastTryMs >= 72000000L;
                        if (due && okStale && tryStale) {
                            String token = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.auth_token", null);
                            if (token != null && token.length() != 0) {
                                String hostsText = sharedPreferences.getString("hosts", null);
                                if (hostsText == null) {
                                    hostsText = "";
                                }
                                // Blank lines are dropped, so splitting "a\n\nb" yields the hosts
                                // a and b.
                                Iterable hostLines = StringsKt.split(hostsText, new String[]{"\n"}, false, 0);
                                ArrayList hosts = new ArrayList();
                                for (Object line : hostLines) {
                                    if (((String) line).length() > 0) {
                                        hosts.add(line);
                                    }
                                }
                                if (hosts.isEmpty()) {
                                    Log.i("DrateriaKeepalive", "keepalive: skipped — no hosts from app yet");
                                } else {
                                    // last_try_ms is stored before the thread starts, so even a
                                    // failed attempt waits 20 hours before the next one.
                                    sharedPreferences.edit().putLong("last_try_ms", currentTimeMillis).apply();
                                    SessionKeepalive.checkInFlight = true;
                                    new Thread(new LateEngineCloseTask(context, hosts, token, sharedPreferences, 3), "hleb-keepalive").start();
                                }
                            }
                        }
                    }
                    ((Handler) SessionKeepalive.handlerHolder.getValue()).postDelayed(this, 3600000L);
                    return;
                }
            default:
                // Any kind other than 0 throws NullPointerException, as throw null does.
                throw null;
        }
    }
}
