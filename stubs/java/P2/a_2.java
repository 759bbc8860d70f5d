// Stand-in for the "first frame rendered" analytics event: event time a, video output b, render time c;
// a listener (a Consumer) receives the event itself.
package P2;

import java.util.function.Consumer;

public final class a_2 implements T.k_2 {
    public final Y.a_2 a;
    public final Object b;
    public final long c;

    public a_2(Y.a_2 eventTime, Object output, long renderTimeMs) {
        this.a = eventTime;
        this.b = output;
        this.c = renderTimeMs;
    }

    @Override
    public void a(Object listener) {
        ((Consumer<Object>) listener).accept(this);
    }
}
