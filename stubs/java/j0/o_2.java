// Stand-in for the RTSP headers: built from a header builder; b() looks up a header's last value.
package j0;

import s2.J_2;
import s2.a0_2;

public final class o_2 {
    public final J_2 a;

    public o_2(V4.o_2 builder) {
        this.a = new J_2(builder.headers);
    }

    public String b(String name) {
        // null when the header is missing.
        a0_2 values = (a0_2) a.g(name);
        return values.isEmpty() ? null : (String) s2.r_2.j(values);
    }
}
