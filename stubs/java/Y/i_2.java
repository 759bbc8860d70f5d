// Stand-in for the connectivity plug-in's merged Runnable (kind 21): sends a list of connection types to the receiver's sink.
package Y;

import java.util.ArrayList;

public final class i_2 implements Runnable {
    public final int kind;
    public final v4.b_2 receiver;
    public final ArrayList list;

    public i_2(int kind, v4.b_2 receiver, ArrayList list) {
        this.kind = kind;
        this.receiver = receiver;
        this.list = list;
    }

    @Override
    public void run() {
        receiver.n.accept(list);
    }
}
