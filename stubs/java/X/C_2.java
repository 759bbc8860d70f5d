// Stand-in for the player: analytics collector u, video output U, listener set o; y() gives the current timeline.
package X;

import T.ListenerSet;

public final class C_2 implements Q.N_2 {
    public Y.e_2 u;
    public Object U;
    public final ListenerSet o = new ListenerSet();
    public Object timeline;

    public Object y() {
        return timeline;
    }
}
