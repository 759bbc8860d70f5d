// Host stand-in (Robolectric shadow) for DnsResolver.rawQuery, which Robolectric cannot run (it needs
// netd): the query goes over UDP to the resolver named by the system property robohost.dns (host:port,
// default 127.0.0.1:53), whatever the network, and the answer comes back through the executor.
package robohost;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.Executor;

@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    /**
     * The flags argument is ignored, so FLAG_NO_CACHE_LOOKUP and the other DnsResolver flags
     * change nothing here.
     */
    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
            CancellationSignal cancel, DnsResolver.Callback<? super byte[]> callback) {
        Thread t = new Thread(() -> {
            try {
                byte[] answer = exchange(query);
                if (cancel == null || !cancel.isCanceled()) executor.execute(() -> callback.onAnswer(answer, answer[3] & 0x0f));
            } catch (IOException e) {
                int errno = e instanceof SocketTimeoutException ? OsConstants.ETIMEDOUT : OsConstants.EIO;
                DnsResolver.DnsException error = new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, new ErrnoException("rawQuery", errno));
                if (cancel == null || !cancel.isCanceled()) executor.execute(() -> callback.onError(error));
            }
        }, "dns-rawQuery");
        t.setDaemon(true);
        t.start();
    }

    /** One UDP exchange with the robohost.dns resolver. */
    static byte[] exchange(byte[] query) throws IOException {
        String server = System.getProperty("robohost.dns", "127.0.0.1:53");
        int colon = server.lastIndexOf(':');
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(5000);
            s.connect(new InetSocketAddress(InetAddress.getByName(server.substring(0, colon)), Integer.parseInt(server.substring(colon + 1))));
            s.send(new DatagramPacket(query, query.length));
            byte[] buf = new byte[65535];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            s.receive(reply);
            if (reply.getLength() < 12) throw new IOException("short DNS answer");
            return Arrays.copyOf(buf, reply.getLength());
        }
    }
}
