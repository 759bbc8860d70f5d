// Stand-in for an AutoValue-built value of three properties.
package s3;

public final class b_2 {
    public final Long a;
    public final String b;
    public final int c;

    public b_2(Long a, String b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
