// Stand-in for the media library's timestamp search result: type a (0 found, -1 target before,
// -2 target after, -3 nothing in range), timestamp b, byte position c.
package v0;

public final class i_2 {
    public static final i_2 d = new i_2(-3, -9223372036854775807L, -1);
    public final int a;
    public final long b;
    public final long c;

    public i_2(int type, long timestampUs, long position) {
        this.a = type;
        this.b = timestampUs;
        this.c = position;
    }
}
