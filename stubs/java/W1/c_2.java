// Stand-in for the Firebase BackgroundDetector: q is the instance, m the "app is in background"
// flag that the lifecycle callbacks keep.
package W1;

import java.util.concurrent.atomic.AtomicBoolean;

public final class c_2 {
    public static final c_2 q = new c_2();
    public final AtomicBoolean m = new AtomicBoolean();
}
