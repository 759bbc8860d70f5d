// Stand-in for the media library's transport-stream helper: M() reads the PCR of the 188-byte packet at start.
package R;

import T.u_2;

public final class j_2 {
    public static long M(u_2 packet, int start, int pcrPid) {
        byte[] d = packet.a;
        int pid = ((d[start + 1] & 0x1F) << 8) | (d[start + 2] & 0xFF);
        // The packet needs the PCR's PID, an adaptation field (0x20) of at least 7 bytes and the PCR flag (0x10).
        if (pid != pcrPid || (d[start + 3] & 0x20) == 0 || (d[start + 4] & 0xFF) < 7 || (d[start + 5] & 0x10) == 0) {
            return -9223372036854775807L;
        }
        // The 33-bit PCR base, in 90 kHz units.
        return ((d[start + 6] & 0xFFL) << 25) | ((d[start + 7] & 0xFFL) << 17) | ((d[start + 8] & 0xFFL) << 9)
                | ((d[start + 9] & 0xFFL) << 1) | ((d[start + 10] & 0xFFL) >> 7);
    }
}
