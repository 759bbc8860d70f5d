// Stand-in for the media library's listener holder: listener a, event flags b, c = an event was delivered
// since the last iteration, d = released.
package T;

import java.util.BitSet;

public final class m {
    public final Object a;
    public final Flags b = new Flags();
    public boolean c;
    public boolean d;

    public m(Object listener) {
        this.a = listener;
    }

    public static final class Flags {
        public final BitSet a = new BitSet();

        public void b(int flag) {
            a.set(flag);
        }
    }
}
