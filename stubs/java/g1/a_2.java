// Stand-in for a media component whose b sends messages to its handler.
package g1;

import android.os.Handler;

public final class a_2 {
    public Sender b;

    public static final class Sender {
        public final Handler handler;

        public Sender(Handler handler) {
            this.handler = handler;
        }

        public void r(int what, Object obj) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
