// Stand-in for a shrinker-merged class: the RTSP header builder (CSeq, User-Agent, Session, then r() adds
// headers in order) and a splitter strategy that cuts at a separator.
package V4;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class o_2 {
    public final Map<String, List<String>> headers = new LinkedHashMap<>();
    public final String separator;

    public o_2(int cSeq, String userAgent, String sessionId) {
        this.separator = null;
        r("CSeq", String.valueOf(cSeq));
        r("User-Agent", userAgent);
        if (sessionId != null) {
            r("Session", sessionId);
        }
    }

    public o_2(String separator) {
        this.separator = separator;
    }

    public void r(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
}
