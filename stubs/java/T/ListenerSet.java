// Stand-in for the media library's listener set (a field type the files never name): e() sends an event
// to every holder through RunnableTask kind 1.
package T;

import app.vpn.RunnableTask;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerSet {
    public final CopyOnWriteArraySet<m> a = new CopyOnWriteArraySet<>();

    public void e(int flag, k_2 event) {
        new RunnableTask(flag, 1, a, event).run();
    }
}
