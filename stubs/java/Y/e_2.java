// Stand-in for the player's analytics collector: period tracker d, player g; K() makes an event time,
// L() sends an event to its listeners.
package Y;

import T.ListenerSet;
import T.k_2;

import android.os.SystemClock;

public final class e_2 {
    public E2.o_2 d = new E2.o_2();
    public Q.N_2 g;
    public final ListenerSet listeners = new ListenerSet();

    public a_2 K() {
        return new a_2(SystemClock.elapsedRealtime());
    }

    public void L(a_2 eventTime, int flag, k_2 event) {
        listeners.e(flag, event);
    }
}
