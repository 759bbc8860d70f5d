// Host stand-in (Robolectric shadow, on top of Robolectric's own) for Network.getAllByName, which needs
// Android's resolver: A and AAAA queries go to the robohost.dns resolver (see ShadowDnsResolver);
// NXDOMAIN, or no address at all, is an UnknownHostException.
package robohost;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

@Implements(Network.class)
public class ShadowHostNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        List<InetAddress> found = new ArrayList<>();
        // Every host, even a numeric IP literal, is sent to the resolver as an A and then an AAAA
        // query in this shadow, unlike Android, whose Network.getAllByName returns a literal
        // address without any DNS lookup.
        for (int type : new int[] {1, 28}) { // A, AAAA
            byte[] a;
            try {
                a = ShadowDnsResolver.exchange(query(host, type));
            } catch (IOException e) {
                throw new UnknownHostException(host + ": " + e.getMessage());
            }
            if ((a[3] & 0x0f) == 3) throw new UnknownHostException(host);
            int p = 12;
            for (int i = u16(a, 4); i > 0; i--) p = skipName(a, p) + 4;
            for (int i = u16(a, 6); i > 0; i--) {
                p = skipName(a, p);
                int len = u16(a, p + 8);
                if (u16(a, p) == type) found.add(InetAddress.getByAddress(host, Arrays.copyOfRange(a, p + 10, p + 10 + len)));
                p += 10 + len;
            }
        }
        if (found.isEmpty()) throw new UnknownHostException(host);
        return found.toArray(new InetAddress[0]);
    }

    private static byte[] query(String host, int type) {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        int id = ThreadLocalRandom.current().nextInt(65536);
        // id, recursion desired, one question
        q.writeBytes(new byte[] {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : host.split("\\.")) {
            byte[] b = label.getBytes(StandardCharsets.US_ASCII);
            q.write(b.length);
            q.writeBytes(b);
        }
        q.writeBytes(new byte[] {0, 0, (byte) type, 0, 1});
        return q.toByteArray();
    }

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xff) << 8 | (b[p + 1] & 0xff);
    }

    private static int skipName(byte[] b, int p) {
        while (true) {
            int len = b[p] & 0xff;
            if (len == 0) return p + 1;
            if (len >= 0xc0) return p + 2;
            p += len + 1;
        }
    }
}
