/*
 * Exercises the VPN engines against the Robolectric host. It covers the Xray engine's start,
 * packet pump and stop, its response to a failing core with and without the kill switch, the
 * watchdog's reports, the platform interface's TUN and network handling, and the local DNS
 * resolver. All tests share one created DrateriaVpnService, which is destroyed after each test.
 * The host's VPN builder shadow exposes lastConfig, the TUN settings built last, and tunPeer, the
 * far end of the TUN descriptor. tunWrite uses tunPeer to inject packets that the pump reads as
 * traffic leaving the TUN.
 */
package com.drateria.drateria

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities as NC
import android.net.NetworkInfo
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libxray_bridge.Libxray_bridge
import java.io.DataInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock
import robohost.ShadowVpnServiceBuilder.lastConfig
import robohost.ShadowVpnServiceBuilder.tunPeer

@RunWith(RobolectricTestRunner::class)
class EnginesTest {
    /**
     * The service is created but never sent a start command, so the engines get its context and
     * current generation without onStartCommand running.
     */
    private val controller = Robolectric.buildService(DrateriaVpnService::class.java).create()
    private val service = controller.get()
    /**
     * The _tun block holds the TUN settings the engine hands to the VPN builder, which are checked
     * against lastConfig below. The socks inbound on 10808 is where the pump and socksLogin
     * connect.
     */
    private val xrayConfig = """{"_tun":{"mtu":1400,"address":["10.9.0.2/30"],"route4":["0.0.0.0/0"],"dns":["10.9.0.1"]},
        "inbounds":[{"protocol":"socks","port":10808,"settings":{"udp":true}}]}"""

    @After fun destroy() { controller.destroy() }

    /**
     * The result is the final check of cond, so a condition that turns true on the last round
     * still passes. step runs before each 100 ms sleep, which lets a test push traffic or time
     * forward while it waits.
     */
    private fun until(ms: Long = 10_000, step: () -> Unit = {}, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) { step(); Thread.sleep(100) }
        return cond()
    }

    /**
     * Each write is one 60-byte packet. Once the engine has closed the TUN the write throws
     * IOException, and the stop and failure tests rely on that.
     */
    private fun tunWrite(n: Int) = FileOutputStream(tunPeer.fileDescriptor).let { out -> repeat(n) { out.write(ByteArray(60)) } }

    // SOCKS5 password login (RFC 1929) at the engine's inbound; true when accepted.
    private fun socksLogin(user: String, pass: String): Boolean = Socket("127.0.0.1", 10808).use { s ->
        s.getOutputStream().write(byteArrayOf(5, 1, 2, 1, user.length.toByte()) + user.toByteArray() + pass.length.toByte() + pass.toByteArray())
        // Reads exactly four reply bytes and compares them with the accepted answer, so any other
        // reply counts as a refused login.
        ByteArray(4).also { DataInputStream(s.getInputStream()).readFully(it) }.contentEquals(byteArrayOf(5, 2, 1, 0))
    }

    @Test fun xrayEngineStartsPumpsAndStops() {
        val engine = DrateriaXrayEngine(service, service.generation)
        engine.start(xrayConfig)
        assertEquals(1400, lastConfig.mtu)
        assertEquals("[10.9.0.2/30]", lastConfig.addresses.toString())
        assertEquals(listOf("10.9.0.1"), lastConfig.dnsServers)
        // The app's own package is disallowed, so the engine's own connections bypass the tunnel.
        assertEquals(listOf(service.packageName), lastConfig.disallowedApplications)
        assertTrue(engine.isRunning)
        // The inbound takes the per-launch login; the pump logged in with its YAML copy, else it had exited.
        assertTrue(socksLogin(DrateriaXrayEngine.socksUser!!, DrateriaXrayEngine.socksPass!!))
        assertFalse(socksLogin(DrateriaXrayEngine.socksUser!!, "wrong"))
        tunWrite(3)
        // Exactly 3 in the pump's stats shows that it read the packets written to the TUN.
        assertTrue(until { HevStats.INSTANCE.read()?.fromTunPackets == 3L })
        engine.stop()
        // After stop, the core reports not running, the pump thread has ended and the TUN is
        // closed.
        assertFalse(Libxray_bridge.getXrayState())
        assertFalse(HevSocks5Tunnel.INSTANCE.lastThread.isAlive)
        assertThrows(IOException::class.java) { tunWrite(1) }
    }

    @Test fun failedCoreClosesTunUnlessKillSwitch() {
        // Runs with the kill switch off, then on. The preference is committed before each start so
        // the engine reads the current value.
        for (killSwitch in listOf(false, true)) {
            service.getSharedPreferences("drateria_vpn_prefs", Context.MODE_PRIVATE).edit().putBoolean("kill_switch", killSwitch).commit()
            assertThrows(RuntimeException::class.java) { DrateriaXrayEngine(service, service.generation).start("not json") }
            assertFalse(Libxray_bridge.getXrayState())
            // With the kill switch on, the TUN outlives the failed start and the write succeeds.
            // With it off, the TUN is closed and the write throws.
            if (killSwitch) tunWrite(1) else assertThrows(IOException::class.java) { tunWrite(1) }
        }
    }

    @Test fun watchdogReportsStalledPumpAndStoppedCore() {
        DrateriaVpnService.lastError = null
        var engine = DrateriaXrayEngine(service, service.generation).apply { start(xrayConfig) }
        // Packets keep coming out of the TUN, none go back; the clock runs past the 30 s window.
        assertTrue(until(15_000, { tunWrite(5); ShadowSystemClock.advanceBy(Duration.ofSeconds(5)) }) { DrateriaVpnService.lastError != null })
        assertTrue(DrateriaVpnService.lastError!!.startsWith("tunnel pump завис"))
        engine.stop()
        DrateriaVpnService.lastError = null
        engine = DrateriaXrayEngine(service, service.generation).apply { start(xrayConfig) }
        tunWrite(1) // counted once the pump has logged in, so the core's stop is all that goes wrong
        assertTrue(until { HevStats.INSTANCE.read()?.fromTunPackets == 1L })
        // Stopping the core directly, behind the engine, must be caught by the watchdog as a core
        // that stopped on its own.
        Libxray_bridge.stopXray()
        assertTrue(until { DrateriaVpnService.lastError?.contains("ядро остановилось само") == true })
        engine.stop()
    }

    @Test fun openTunAddsIpv6OnlyWithIpv6Route() {
        // The only address is IPv6, so without a ::/0 route there is no address, no DNS server and
        // just the one IPv4 route. With ::/0 there is one of each and two routes.
        for ((routes, v6) in listOf("\"10.0.0.0/8\"" to 0, "\"10.0.0.0/8\",\"::/0\"" to 1)) {
            val server = CommandServer(DrateriaPlatformInterface(service))
            server.start("""{"inbounds":[{"type":"tun","address":["fdfe::1/126"],"auto_route":true,"route_address":[$routes]}]}""")
            // Closing right after start is enough, because lastConfig keeps the settings built
            // while the TUN was opened.
            server.close()
            assertEquals(v6, lastConfig.addresses.size)
            assertEquals(v6, lastConfig.dnsServers.orEmpty().size)
            assertEquals(1 + v6, lastConfig.routes.size)
        }
    }

    @Test fun interfaceMonitorAndInterfaces() {
        val cm = service.getSystemService(ConnectivityManager::class.java)
        val scm = shadowOf(cm)
        scm.clearAllNetworks()
        // Registers a connected network in the shadow ConnectivityManager with the given
        // transport, capabilities and interface name.
        fun net(id: Int, transport: Int, iface: String, vararg caps: Int) = ShadowNetwork.newInstance(id).also { n ->
            scm.addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED))
            scm.setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance().also { c ->
                shadowOf(c).addTransportType(transport); caps.forEach { shadowOf(c).addCapability(it) } })
            scm.setLinkProperties(n, LinkProperties().apply { interfaceName = iface })
        }
        val wifi = net(11, NC.TRANSPORT_WIFI, "lo", NC.NET_CAPABILITY_INTERNET, NC.NET_CAPABILITY_VALIDATED)
        val cell = net(12, NC.TRANSPORT_CELLULAR, "lo", NC.NET_CAPABILITY_INTERNET, NC.NET_CAPABILITY_VALIDATED)
        // This VPN network is left out of the interface list below, which holds only the two lo
        // entries.
        net(13, NC.TRANSPORT_VPN, "tun-engines", NC.NET_CAPABILITY_INTERNET)
        val dpi = DrateriaPlatformInterface(service)
        val server = CommandServer(dpi)
        server.start("{}")
        assertEquals(listOf("lo", "lo"), server.interfaces.map { it.name })
        // With both networks validated, Wi-Fi becomes the underlying network and one
        // default-interface update is pushed.
        assertEquals(wifi, dpi.underlyingNetwork)
        assertEquals(1, server.defaultInterfaceUpdates)
        val callback = scm.networkCallbacks.single()
        // Losing the cellular network, which is not the default, pushes nothing.
        callback.onLost(cell)
        assertEquals(1, server.defaultInterfaceUpdates)
        // The network is removed before the callback fires, so a fresh query no longer sees Wi-Fi.
        // The monitor then falls back to cellular and pushes a second update.
        scm.removeNetwork(wifi)
        callback.onLost(wifi)
        assertEquals(cell, dpi.underlyingNetwork)
        assertEquals(2, server.defaultInterfaceUpdates)
        // An interface the host does not have: the push fails its check and is retried three times.
        callback.onAvailable(net(14, NC.TRANSPORT_ETHERNET, "nosuch0", NC.NET_CAPABILITY_INTERNET))
        val monitor = shadowOf(ShadowLooper.getAllLoopers().first { it.thread.name == "drateria-iface" && it.thread.isAlive })
        // Each 10 s of idling lets one scheduled retry run. The failed push plus three retries
        // takes the count from 2 to 6.
        repeat(3) { monitor.idleFor(Duration.ofSeconds(10)) }
        assertEquals(6, server.defaultInterfaceUpdates)
        server.close()
    }

    @Test fun localResolverLookupAndExchange() {
        val dns = DatagramSocket(0, InetAddress.getLoopbackAddress())
        // Setting robohost.dns to this socket's address sends the resolver's queries to the fake
        // server below.
        System.setProperty("robohost.dns", "127.0.0.1:${dns.localPort}")
        // Answers A 10.1.2.3 / AAAA fd00::5 for "known.test", NXDOMAIN otherwise.
        Thread {
            val buf = ByteArray(512)
            // runCatching keeps the loop going past a bad packet, and the loop ends once close
            // makes receive throw and isClosed turns true.
            while (!dns.isClosed) runCatching {
                val p = DatagramPacket(buf, 512).also { dns.receive(it) }
                val q = buf.copyOf(p.length)
                // Searching the raw bytes works because the name's labels carry its text as plain
                // characters.
                val known = String(q, Charsets.ISO_8859_1).contains("known")
                // The query type is taken from the third-to-last byte of the query.
                val type = q[q.size - 3].toInt()
                val head = q.copyOf(12).also { it[2] = 0x81.toByte(); it[3] = if (known) 0x80.toByte() else 0x83.toByte(); it[7] = if (known) 1 else 0 }
                val rr = if (!known) ByteArray(0) else byteArrayOf(0xc0.toByte(), 12, 0, type.toByte(), 0, 1, 0, 0, 0, 60, 0, if (type == 1) 4 else 16) +
                    if (type == 1) byteArrayOf(10, 1, 2, 3) else ByteArray(16).also { it[0] = 0xfd.toByte(); it[15] = 5 }
                // The reply is the patched header, the original question and, for a known name,
                // one answer whose data is 4 bytes for type 1 and 16 bytes otherwise.
                val out = head + q.copyOfRange(12, q.size) + rr
                dns.send(DatagramPacket(out, out.size, p.socketAddress))
            }
        }.apply { isDaemon = true; start() }
        val network: Network = ShadowNetwork.newInstance(21)
        val resolver = DrateriaLocalResolver { network }
        fun lookup(family: String, name: String) = ExchangeContext().also { resolver.lookup(it, family, name) }
        // The trailing dot is accepted, and the addresses come back as text.
        assertEquals("10.1.2.3", lookup("ip4", "known.test.").addresses)
        assertEquals("fd00:0:0:0:0:0:0:5", lookup("ip6", "known.test").addresses)
        // An unknown name gives the server's rcode of 3 instead of addresses.
        assertEquals(3, lookup("ip4", "missing.test").rcode)
        // A hand-built query for known.test goes through exchange unchanged, so the raw answer
        // ends with the 4 address bytes.
        val query = byteArrayOf(0, 7, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 5) + "known".toByteArray() + byteArrayOf(4) + "test".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        val ctx = ExchangeContext().also { resolver.exchange(it, query) }
        assertTrue(ctx.await(5000))
        assertEquals("[10, 1, 2, 3]", ctx.rawAnswer.copyOfRange(ctx.rawAnswer.size - 4, ctx.rawAnswer.size).contentToString())
        dns.close()
    }
}
