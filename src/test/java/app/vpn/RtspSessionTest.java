/*
 * Robolectric tests that set RtspSession's source, state and index directly, then call one method.
 * The methods cover an ordered map builder, RTSP request creation and resend, a transport-stream
 * seek, a sparse-array lookup, a string splitter and an iterator count. Each test fills only the
 * fields its call reads.
 */
package app.vpn;

import static org.junit.Assert.*;

import android.net.Uri;
import android.util.SparseArray;
import j0.C_2;
import j0.n_2;
import j0.o_2;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtspSessionTest {
    private final Uri uri = Uri.parse("rtsp://127.0.0.1/s");

    @Test
    public void mapBuilderKeepsOrderAndThrowsOnDuplicateKey() {
        RtspSession b = new RtspSession(1);
        b.put("a", 1);
        b.put("b", 2);
        b.putAll(Map.of("c", 3).entrySet());
        // build(true) keeps insertion order, and a second put of "a" makes it throw
        // IllegalArgumentException rather than overwrite.
        assertEquals("{a=1, b=2, c=3}", b.build(true).toString());
        b.put("a", 4);
        assertThrows(IllegalArgumentException.class, () -> b.build(true));
    }

    @Test
    public void createRequestNumbersHeadersAndSurvivesAuthFailure() {
        n_2 client = new n_2();
        client.o = "UA";
        client.v = "secret";
        // The credential callback always throws.
        client.z = (credentials, u, method) -> {
            throw new Q.H_2("bad");
        };
        RtspSession s = new RtspSession();
        s.source = client;
        s.index = 5;
        // The request is still built. CSeq comes from index 5 and index moves to 6, the caller's
        // Accept is kept, no Authorization is added, and the failure lands in client.error.
        C_2 r = s.createRequest(2, "sid", Map.of("Accept", "application/sdp"), uri);
        assertEquals("5", r.c.b("CSeq"));
        assertEquals(6, s.index);
        assertEquals("application/sdp", r.c.b("Accept"));
        assertNull(r.c.b("Authorization"));
        assertNotNull(client.error);
    }

    @Test
    public void resendDropsOwnHeadersAndStoreNeedsCSeq() {
        n_2 client = new n_2();
        client.o = "UA";
        client.w = "sid2";
        // The stored request carries CSeq 3, Session "sid1", Authorization and Accept.
        V4.o_2 h = new V4.o_2(3, "old", "sid1");
        h.r("Authorization", "x");
        h.r("Accept", "application/sdp");
        RtspSession s = new RtspSession();
        s.source = client;
        s.index = 7;
        s.state = new C_2(uri, 2, new o_2(h), "");
        // The resent request gets CSeq 7, the client's User-Agent and Session "sid2", then only
        // the old Accept, with Authorization dropped. It is filed under its CSeq in client.r.
        s.resendLastRequest();
        C_2 sent = (C_2) s.state;
        assertEquals(List.of("CSeq", "User-Agent", "Session", "Accept"), new ArrayList<>(sent.c.a.p.keySet()));
        assertEquals(List.of("7", "UA", "sid2"), List.of(sent.c.b("CSeq"), sent.c.b("User-Agent"), sent.c.b("Session")));
        assertSame(sent, client.r.get(7));
        C_2 noCSeq = new C_2(uri, 2, new o_2(new V4.o_2("")), "");
        // Without a CSeq header, sendRequest throws NullPointerException.
        assertThrows(NullPointerException.class, () -> s.sendRequest(noCSeq));
    }

    @Test
    public void pcrSeekerReturnsPacketBeforeTarget() {
        // Three 188-byte packets start after a 10-byte offset.
        byte[] data = new byte[10 + 3 * 188];
        for (int i = 0; i < 3; i++) {
            int p = 10 + i * 188;
            long pcr = i * 18000L; // 0, 200, 400 ms at 90 kHz
            data[p] = 0x47;
            data[p + 2] = 33; // PID
            data[p + 3] = 0x20;
            data[p + 4] = (byte) 183;
            data[p + 5] = 0x10;
            data[p + 6] = (byte) (pcr >> 25);
            data[p + 7] = (byte) (pcr >> 17);
            data[p + 8] = (byte) (pcr >> 9);
            data[p + 9] = (byte) (pcr >> 1);
            data[p + 10] = (byte) (pcr << 7);
        }
        RtspSession s = new RtspSession();
        s.source = new T.u_2();
        s.state = new T.F_2();
        // Matches the PID byte written into each packet.
        s.index = 33;
        v0.i_2 r = s.l(new v0.p_2(data, 10), 350000);
        // The answer points at offset 10 + 188 = 198, the second packet (the 200 ms one), not at
        // the 400 ms third packet.
        assertEquals(0, r.a);
        assertEquals(10 + 188, r.c);
    }

    @Test
    public void valueAtSplitAndLen() {
        SparseArray<String> values = new SparseArray<>();
        values.append(0, "a");
        values.append(100, "b");
        values.append(250, "c");
        RtspSession cursor = new RtspSession();
        cursor.state = values;
        cursor.index = -1;
        // With keys 0, 100 and 250, each lookup returns the entry with the greatest key not above
        // the target: 120 gives "b", 300 gives "c" and 50 gives "a". The last lookup moves
        // backwards after forward ones.
        assertEquals("b", cursor.valueAt(120));
        assertEquals("c", cursor.valueAt(300));
        assertEquals("a", cursor.valueAt(50));

        // The empty field between two adjacent commas is kept.
        assertEquals(List.of("a", "b", "", "c"), new RtspSession(new V4.o_2(",")).split("a,b,,c"));

        List<String> items = List.of("x", "y");
        RtspSession it = new RtspSession();
        it.source = items;
        it.state = items.iterator();
        it.next();
        // After one next() over two items, one remains.
        assertEquals(1, it.len());
    }
}
