// Stand-in for the media library's timestamp adjuster: b() turns a 90 kHz clock value into microseconds.
package T;

public final class F_2 {
    public long b(long ticks90kHz) {
        return ticks90kHz * 100 / 9;
    }
}
