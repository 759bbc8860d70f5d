// Stand-in for a shrinker-merged Runnable: kind 17 tells the audio event dispatcher a track was released;
// kind 29 sends the connectivity receiver the active network's connection types.
package B4;

import android.net.ConnectivityManager;

public final class j_2 implements Runnable {
    public final int kind;
    public final Object target;

    public j_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 17) {
            ((T.n_2) target).a();
            return;
        }
        v4.b_2 receiver = (v4.b_2) target;
        ConnectivityManager cm = (ConnectivityManager) receiver.m.m;
        receiver.n.accept(v4.a_2.a(cm.getNetworkCapabilities(cm.getActiveNetwork())));
    }
}
