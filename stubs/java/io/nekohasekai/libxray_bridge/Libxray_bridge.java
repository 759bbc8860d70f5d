// Stands in for Xray-core's gomobile bridge (io.nekohasekai.libxray_bridge.Libxray_bridge): one core per
// process that listens on 127.0.0.1 at each socks inbound port of the config and answers the SOCKS5
// greeting and password login (RFC 1929) with the inbound's accounts. It has no outbounds, so a login
// is all a client gets.
package io.nekohasekai.libxray_bridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class Libxray_bridge {
    private static final List<ServerSocket> listeners = new ArrayList<>();
    private static volatile boolean running;
    /** Where geoip.dat/geosite.dat live. */
    static volatile String assetDir;

    private Libxray_bridge() {}

    public static void initEnv(String dir) {
        assetDir = dir;
    }

    public static String xrayVersion() {
        return "stand-in";
    }

    public static boolean getXrayState() {
        return running;
    }

    public static synchronized void runXrayFromJSON(String json) throws Exception {
        if (running) throw new Exception("xray-core is already running");
        JSONArray inbounds = new JSONObject(json).optJSONArray("inbounds");
        try {
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                // Inbounds of other protocols open nothing here, whereas Xray-core runs them too,
                // such as http and dokodemo-door.
                if (!"socks".equals(inbound.optString("protocol"))) continue;
                JSONObject settings = inbound.optJSONObject("settings");
                ServerSocket server = new ServerSocket();
                listeners.add(server);
                server.setReuseAddress(true);
                // The inbound's listen field is ignored here, while Xray-core binds to that
                // address.
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), inbound.getInt("port")));
                daemon(() -> accept(server, settings != null ? settings : new JSONObject()));
            }
        } catch (Exception e) {
            stopXray();
            throw e;
        }
        running = true;
    }

    public static synchronized void stopXray() {
        for (ServerSocket s : listeners) {
            try { s.close(); } catch (IOException ignored) { }
        }
        listeners.clear();
        running = false;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "xray-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static void accept(ServerSocket server, JSONObject settings) {
        try {
            while (true) {
                Socket client = server.accept();
                daemon(() -> greet(client, settings));
            }
        } catch (IOException closed) {
            // stopXray closed the listener
        }
    }

    private static void greet(Socket client, JSONObject settings) {
        try (Socket c = client) {
            c.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            // Only SOCKS5 is served; Xray-core's socks inbound also answers SOCKS4 and SOCKS4a
            // clients.
            if (in.read() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            int method = "password".equals(settings.optString("auth")) ? 2 : 0;
            boolean offered = false;
            for (byte m : methods) offered |= m == method;
            out.write(new byte[]{5, (byte) (offered ? method : 0xff)});
            if (!offered || method == 0) return;
            in.readUnsignedByte();
            String user = new String(readBytes(in), "UTF-8");
            String pass = new String(readBytes(in), "UTF-8");
            boolean ok = false;
            JSONArray accounts = settings.optJSONArray("accounts");
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                ok |= user.equals(a.optString("user")) && pass.equals(a.optString("pass"));
            }
            // Xray-core would next read the SOCKS5 request and relay it; here the connection just
            // closes.
            out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
        } catch (Exception e) {
            // a client that left early, as the readiness probe does
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedByte()];
        in.readFully(b);
        return b;
    }
}
