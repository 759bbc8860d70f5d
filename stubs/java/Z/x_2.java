// Stand-in for the audio sink's shared release state: lock r, outstanding releases t, release executor s.
package Z;

import java.util.concurrent.ExecutorService;

public final class x_2 {
    public static final Object r = new Object();
    public static int t;
    public static ExecutorService s;
}
