// Stand-in for the RTSP message serializer: f() gives a request's lines (request line, headers, blank, body).
package j0;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import s2.a0_2;

public final class B_2 {
    /**
     * Method 0 gives an empty name here, whereas ExoPlayer's serializer throws for an unset
     * method.
     */
    private static final String[] METHODS = {"", "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY",
            "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"};

    public static a0_2 f(C_2 request) {
        List<String> lines = new ArrayList<>();
        lines.add(METHODS[request.b] + " " + request.a + " RTSP/1.0");
        for (Map.Entry<Object, Object> header : request.c.a.p.entrySet()) {
            for (Object value : (List<?>) header.getValue()) {
                lines.add(header.getKey() + ": " + value);
            }
        }
        lines.add("");
        lines.add(request.d);
        return new a0_2(lines);
    }
}
