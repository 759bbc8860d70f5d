/*
 * Runs a job that needs a long time value: kind 0 passes the time, service and string to the VPN
 * service's timed update, and kind 1 reports the output and time through analytics.L with event
 * code 26.
 */
package app.vpn;

import com.drateria.drateria.DrateriaVpnService;

/**
 * Runnable carrying a time value; {@code kind} selects the task.
 */
public final class TimedTask implements Runnable {
    public final int kind;
    public final long time;
    public final Object first;
    public final Object second;

    @Override
    public final void run() {
        if (kind == 0) {
            DrateriaVpnService.runTimedUpdate(this.time, (DrateriaVpnService) this.first, (String) this.second);
            return;
        }
        Z.p_2 sink = (Z.p_2) this.first;
        Object output = this.second;
        X.x_2 componentListener = sink.b;
        X.C_2 player = componentListener.a;
        Y.e_2 analytics = player.u;
        Y.a_2 eventTime = analytics.K();
        analytics.L(eventTime, 26, new P2.a_2(eventTime, output, this.time));
        // The second notification, also under code 26, goes out only when output is the same
        // object as player.U.
        if (player.U == output) {
            player.o.e(26, new R2.b_2(16));
        }
    }

    /**
     * Each constructor fixes kind, so the parameter types and order alone tell the two jobs apart.
     */
    public TimedTask(long time, DrateriaVpnService first, String second) {
        this.kind = 0;
        this.time = time;
        this.first = first;
        this.second = second;
    }

    public TimedTask(Z.p_2 first, Object second, long time) {
        this.kind = 1;
        this.first = first;
        this.second = second;
        this.time = time;
    }

}
