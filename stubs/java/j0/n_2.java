// Stand-in for the RTSP client: user agent o, authenticator z with credentials v, session id w,
// requests by CSeq r, message channel u; a() reports an error to it.
package j0;

import android.net.Uri;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import Q.H_2;
import s2.a0_2;

public final class n_2 {
    public String o;
    public Authenticator z;
    public Object v;
    public String w;
    public final SparseArray<C_2> r = new SparseArray<>();
    public final Channel u = new Channel();
    public a0.a_2 error;

    public static void a(n_2 client, a0.a_2 error) {
        client.error = error;
    }

    public interface Authenticator {
        String b(Object credentials, Uri uri, int method) throws H_2;
    }

    /** The message channel: b() writes a message's lines to the wire (out); o holds the interleaved listeners. */
    public static final class Channel {
        public final Map<Integer, I> o = new HashMap<>();
        public final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public void b(a0_2 lines) {
            out.writeBytes((String.join("\r\n", (List<String>) (List<?>) lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
