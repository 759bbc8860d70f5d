/*
 * Holds three generic slots, source, state and index, whose meaning depends on how the instance
 * was set up. After the size constructor, state is an array of alternating keys and values filled
 * by put and passed on by build. With a session in source, it sends and resends RTSP requests,
 * using index as a CSeq counter and keeping the last request in state. A SparseArray in state
 * gives a moving cursor in valueAt, a packet buffer in source drives the transport-stream
 * timestamp search in l, and an Iterator in state backs hasNext and next. Calling a method meant
 * for another setup fails with a ClassCastException.
 */
package app.vpn;

import Q.H_2;

import T.F_2;
import T.I;

import Y2.u0_2;

import android.net.Uri;
import android.util.SparseArray;

import io.nekohasekai.libbox.StringIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import s2.G_2;
import s2.J_2;
import s2.K_2;
import s2.a0_2;
import s2.d0_2;
import s2.f0_2;

/**
 * Multi-purpose holder: map builder, RTSP request sender, sparse-array cursor, transport-stream
 * PCR seeker or string iterator, depending on the constructor used.
 */
public final class RtspSession implements StringIterator, v0.j_2 {
    public Object source;
    public Object state;
    /**
     * Depends on the role: the number of stored pairs for the map, the next header CSeq for
     * requests, the current position for the cursor, the count of items taken for the iterator,
     * and an extra argument to R.j_2.M for the timestamp search.
     */
    public int index;

    @Override
    public void Q() {
        T.u_2 packetBuffer = (T.u_2) this.source;
        byte[] empty = I.b;
        packetBuffer.K(empty, empty.length);
    }

    public RtspSession(int size) {
        // Two slots per entry: size 3 allocates six slots, with keys at even indexes and values at
        // the following odd ones.
        this.state = new Object[size * 2];
        this.index = 0;
    }

    public f0_2 build(boolean throwIfPreviousThrew) {
        // When requested, a K_2 recorded in source is thrown both before and after f0_2.b runs, so
        // one that appears during the build is also raised.
        if (throwIfPreviousThrew) {
            K_2 recorded = (K_2) this.source;
            if (recorded != null) {
                throw recorded.a();
            }
        }
        f0_2 result = f0_2.b(index, (Object[]) state, this);
        if (throwIfPreviousThrew) {
            K_2 recorded = (K_2) this.source;
            if (recorded != null) {
                throw recorded.a();
            }
        }
        return result;
    }

    public s3.b_2 buildInfo() {
        if (!"".isEmpty()) {
            throw new IllegalStateException("Missing required properties:".concat(""));
        }
        // For this role, source, state and index must hold a Long, a String and an int.
        return new s3.b_2((Long) source, (String) state, index);
    }

    public RtspSession(Q.p_2 state, int index, String source) {
        this.state = state;
        this.index = index;
        this.source = source;
    }

    public Object valueAt(int timeUs) {
        SparseArray values = (SparseArray) this.state;
        // -1 marks an unset cursor and is treated as position 0.
        if (this.index == -1) {
            this.index = 0;
        }
        // The cursor walks back while timeUs is before the current key, then forward while it
        // reaches the next key, so it returns the value of the last key not after timeUs, or the
        // first key's value if timeUs precedes them all. With keys 0, 100 and 200 and timeUs 150,
        // the cursor ends on 100, and it is kept for the next call.
        while (this.index > 0 && timeUs < values.keyAt(this.index)) {
            this.index--;
        }
        while ((this.index < (values.size() - 1)) && timeUs >= values.keyAt(this.index + 1)) {
            this.index++;
        }
        return values.valueAt(this.index);
    }

    public j0.C_2 createRequest(int cSeq, String authorization, Map<String, String> additionalHeaders, Uri requestUri) {
        j0.n_2 session = (j0.n_2) this.source;
        // The header CSeq comes from index, which is then incremented; the cSeq argument is used
        // only for the Authorization value and the returned request.
        int headerCSeq = this.index++;
        V4.o_2 requestBuilder = new V4.o_2(headerCSeq, session.o, authorization);
        // Authorization is added only when session.z is set; an H_2 from building it is handed to
        // j0.n_2.a and the request is still built without that header.
        if (session.z != null) {
            session.v.getClass();
            try {
                requestBuilder.r("Authorization", session.z.b(session.v, requestUri, cSeq));
            } catch (H_2 e) {
                j0.n_2.a(session, new a0.a_2(e));
            }
        }
        // The extra headers are added after Authorization, in the map's iteration order.
        for (Map.Entry<String, String> field : additionalHeaders.entrySet()) {
            requestBuilder.r(field.getKey(), field.getValue());
        }
        j0.o_2 sentRequestHeaders = new j0.o_2(requestBuilder);
        return new j0.C_2(requestUri, cSeq, sentRequestHeaders, "");
    }

    public void put(Object key, Object value) {
        // Grows the array when the next pair would not fit; with index 3, the new pair needs 8
        // slots.
        int i2 = (this.index + 1) * 2;
        if (i2 > ((Object[]) this.state).length) {
            this.state = Arrays.copyOf((Object[]) this.state, s2.C_2.e(((Object[]) this.state).length, i2));
        }
        s2.r_2.c(key, value);
        int i = this.index;
        ((Object[]) this.state)[i * 2] = key;
        ((Object[]) this.state)[(i * 2) + 1] = value;
        this.index = i + 1;
    }

    public void putAll(Set set) {
        if (set != null) {
            // Reserves room for the whole set at once, so the put calls that follow need not grow
            // the array again.
            int i2 = (this.index + set.size()) * 2;
            if (i2 > ((Object[]) this.state).length) {
                this.state = Arrays.copyOf((Object[]) this.state, s2.C_2.e(((Object[]) this.state).length, i2));
            }
        }
        for (Map.Entry entry : (Set<Map.Entry<? extends Object, ? extends Object>>) set) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public void resendLastRequest() {
        j0.C_2 lastRequest = (j0.C_2) this.state;
        lastRequest.getClass();
        J_2 requestHeaders = lastRequest.c.a;
        HashMap map = new HashMap<>();
        G_2 iterator = (G_2) ((d0_2) requestHeaders.p.keySet()).q_3();
        while (iterator.hasNext()) {
            String headerName = (String) iterator.next();
            // CSeq, User-Agent, Session and Authorization are left out of the copy; createRequest
            // sets a new CSeq and adds Authorization again when session.z is set.
            if (!headerName.equals("CSeq") && !headerName.equals("User-Agent") && !headerName.equals("Session")) {
                if (!headerName.equals("Authorization")) {
                    map.put(headerName, (String) s2.r_2.j(requestHeaders.g(headerName)));
                }
            }
        }
        // The resend reuses the old request's cSeq and URI with the session's w as authorization,
        // but takes a new header CSeq from index.
        j0.C_2 request = createRequest(lastRequest.b, ((j0.n_2) this.source).w, map, lastRequest.a);
        sendRequest(request);
    }

    public void sendRequest(j0.C_2 request) {
        String sequenceNumberHeader = request.c.b("CSeq");
        sequenceNumberHeader.getClass();
        // A missing CSeq header throws at getClass before parsing, and a non-numeric one throws
        // NumberFormatException.
        int sequenceNumber = Integer.parseInt(sequenceNumberHeader);
        j0.n_2 session = (j0.n_2) this.source;
        boolean isNew = session.r.get(sequenceNumber) == null;
        u0_2.v(isNew);
        session.r.append(sequenceNumber, request);
        a0_2 lines = j0.B_2.f(request);
        // The request is stored in session.r under its CSeq before its lines are passed to
        // session.u.b.
        session.u.b(lines);
        // The request stored here is the one resendLastRequest resends.
        this.state = request;
    }

    public RtspSession() {
    }

    @Override
    public boolean hasNext() {
        return ((Iterator) this.state).hasNext();
    }

    /**
     * Collects every piece that r2.l_2 yields over input into a list that cannot be modified; a
     * null input throws at getClass.
     */
    public List split(CharSequence input) {
        input.getClass();
        V4.o_2 strategy = (V4.o_2) this.source;
        r2.l_2 pieces = new r2.l_2(strategy, this, input);
        ArrayList arrayList = new ArrayList();
        while (pieces.hasNext()) {
            arrayList.add((String) pieces.next());
        }
        return Collections.unmodifiableList(arrayList);
    }

    /**
     * Set up for split, which passes this builder and the whole instance to r2.l_2.
     */
    public RtspSession(V4.o_2 builder) {
        this.source = builder;
        this.state = r2.c_2.n;
        this.index = Integer.MAX_VALUE;
    }

    @Override
    public v0.i_2 l(v0.p_2 input, long targetTimeUs) {
        F_2 timestampAdjuster;
        long timestampUs;
        long inputPosition = input.getPosition();
        // Reads at most 112800 bytes from the current position, which is 600 packets of 188 bytes,
        // or fewer near the end of the input.
        int bytesToSearch = (int) Math.min(112800L, input.getLength() - inputPosition);
        T.u_2 packetBuffer = (T.u_2) this.source;
        packetBuffer.J(bytesToSearch);
        input.D(packetBuffer.a, 0, bytesToSearch);
        int searchEndIndex = packetBuffer.c;
        long lastPacketEnd = -1;
        int lastTimestampIndex = -1;
        long lastTimestampUs = -9223372036854775807L;
        // Each pass needs at least one whole 188-byte packet left in the buffer.
        while (packetBuffer.a() >= 188) {
            int byteIndex = packetBuffer.b;
            // 71 (0x47) is the transport stream sync byte.
            while (byteIndex < searchEndIndex && packetBuffer.a[byteIndex] != 71) {
                byteIndex++;
            }
            int syncPacketIndex = byteIndex + 188;
            // Stops when no complete packet fits after the next sync byte in the bytes read.
            if (syncPacketIndex > searchEndIndex) {
                break;
            }
            long timestampPosition = R.j_2.M(packetBuffer, byteIndex, this.index);
            // Packets for which R.j_2.M returns -9223372036854775807 are skipped without updating
            // the last timestamp.
            if (timestampPosition != -9223372036854775807L) {
                timestampAdjuster = (F_2) this.state;
                timestampUs = timestampAdjuster.b(timestampPosition);
                // If the target is passed with no earlier timestamp, the result has kind -1 and
                // that timestamp; if it is passed after an earlier one, the result has kind 0 at
                // the earlier packet's position. A timestamp at or below the target but within
                // 100000 of it gives kind 0 at this packet, e.g. target 500000 and timestamp
                // 450000.
                if (timestampUs > targetTimeUs) {
                    if (lastTimestampUs == -9223372036854775807L) {
                        return new v0.i_2(-1, timestampUs, inputPosition);
                    }
                    return new v0.i_2(0, -9223372036854775807L, inputPosition + lastTimestampIndex);
                } else if (100000 + timestampUs > targetTimeUs) {
                    return new v0.i_2(0, -9223372036854775807L, inputPosition + byteIndex);
                }
                lastTimestampIndex = byteIndex;
                lastTimestampUs = timestampUs;
            }
            packetBuffer.M(syncPacketIndex);
            lastPacketEnd = syncPacketIndex;
        }
        // If timestamps were found but all lay more than 100000 below the target, the result has
        // kind -2 with the last timestamp and the end of the last packet scanned; if none were
        // found, v0.i_2.d is returned.
        if (lastTimestampUs != -9223372036854775807L) {
            return new v0.i_2(-2, lastTimestampUs, inputPosition + lastPacketEnd);
        }
        return v0.i_2.d;
    }

    @Override
    public int len() {
        // Counts the items left in the List in source, using the number already taken by next,
        // which advances the Iterator in state.
        return ((List) this.source).size() - this.index;
    }

    @Override
    public String next() {
        this.index++;
        return (String) ((Iterator) this.state).next();
    }
}
