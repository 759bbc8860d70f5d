/*
 * Dispatches one of three jobs chosen by kind, using an int argument and two untyped objects: kind
 * 0 forwards a status code and message to the VPN service, kind 1 delivers an event to each
 * listener holder in a copy-on-write set, and any other kind passes arg and second to
 * handlerTarget.b.r.
 */
package app.vpn;

import com.drateria.drateria.DrateriaVpnService;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Runnable shared by several posted tasks; {@code kind} selects the task.
 */
public final class RunnableTask implements Runnable {
    public final int kind;
    public final Object first;
    public final int arg;
    public final Object second;

    @Override
    public final void run() {
        if (kind != 0) {
            if (kind != 1) {
                g1.a_2 handlerTarget = (g1.a_2) this.first;
                handlerTarget.b.r(this.arg, this.second);
                return;
            }
            CopyOnWriteArraySet listeners = (CopyOnWriteArraySet) this.first;
            T.k_2 event = (T.k_2) this.second;
            // Iterating a CopyOnWriteArraySet walks a snapshot, so holders added or removed during
            // delivery do not disturb this loop.
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                T.m listenerHolder = (T.m) it.next();
                // Holders with d set are skipped; for the others, arg reaches b.b only when it is
                // not -1.
                if (!listenerHolder.d) {
                    if (this.arg != -1) {
                        listenerHolder.b.b(this.arg);
                    }
                    listenerHolder.c = true;
                    event.a(listenerHolder.a);
                }
            }
            return;
        }
        DrateriaVpnService service = (DrateriaVpnService) this.first;
        String message = (String) this.second;
        DrateriaVpnService.runStatusUpdate(service, this.arg, message);
    }

    /**
     * arg comes first and kind second in the parameter list.
     */
    public RunnableTask(int arg, int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.arg = arg;
        this.second = second;
    }
}
