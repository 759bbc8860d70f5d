// Stand-in for the RTSP request: URI a, method b, headers c, body d.
package j0;

import android.net.Uri;

public final class C_2 {
    public final Uri a;
    public final int b;
    public final o_2 c;
    public final String d;

    public C_2(Uri uri, int method, o_2 headers, String body) {
        this.a = uri;
        this.b = method;
        this.c = headers;
        this.d = body;
    }
}
