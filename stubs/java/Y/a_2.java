// Stand-in for the analytics event time (elapsed real time a, in ms).
package Y;

public final class a_2 {
    public final long a;

    public a_2(long realtimeMs) {
        this.a = realtimeMs;
    }
}
