// Stand-in for the media library's parsable byte array: data a, read position b, limit c.
package T;

public final class u_2 {
    public byte[] a = I.b;
    public int b;
    public int c;

    public void K(byte[] data, int limit) {
        a = data;
        b = 0;
        c = limit;
    }

    public void J(int limit) {
        // Keeps the array when it is large enough.
        if (a.length < limit) {
            a = new byte[limit];
        }
        b = 0;
        c = limit;
    }

    public int a() {
        return c - b;
    }

    public void M(int position) {
        b = position;
    }
}
