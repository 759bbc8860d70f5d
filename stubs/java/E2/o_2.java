// Stand-in for the analytics media-period tracker: period a, queue b, current d, playing e, reading f_3,
// timeline c; f() picks the current period, l() takes a new timeline.
package E2;

import Q.N_2;
import Q.Q_2;

import n0.C_2;

import s2.I;

public final class o_2 {
    public Object a = new Q_2();
    public Object b;
    public C_2 d;
    public Object e;
    public C_2 f_3;
    public Object c;

    public static C_2 f(N_2 player, I queue, C_2 playing, Q_2 period) {
        // The playing period, else the first queued one.
        return playing != null || queue.isEmpty() ? playing : (C_2) queue.get(0);
    }

    public void l(Object timeline) {
        c = timeline;
    }
}
