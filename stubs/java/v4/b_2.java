// Stand-in for the connectivity plug-in's event receiver: connectivity m, main handler o, event sink n
// (receives each list of connection types).
package v4;

import android.os.Handler;

import java.util.function.Consumer;

public final class b_2 {
    public a_2 m;
    public Handler o;
    public Consumer<Object> n;
}
