package com.drateria.drateria

import compat.ForegroundServiceCompat
import setup.TunBuilderSetup
import app.vpn.MultiTaskRunnable
import app.vpn.TrafficStallDetector

import android.content.Context
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log

import io.nekohasekai.libxray_bridge.Libxray_bridge

import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom

import org.json.JSONArray
import org.json.JSONObject

/**
 * Xray-based engine: xray-core (libxray) runs with a local SOCKS5 inbound, and
 * hev-socks5-tunnel pumps packets between the TUN fd and that inbound. The tunnel
 * pump and the state watchdog each run on their own daemon Thread.
 */
class DrateriaXrayEngine(
    private val service: DrateriaVpnService,
    private val generation: Int,
) {
    @Volatile private var tunFd: ParcelFileDescriptor? = null
    @Volatile private var tunnelThread: Thread? = null
    @Volatile private var stateWatchdog: Thread? = null
    @Volatile private var running = false

    /**
     * Both the local flag and the core's own state must hold; the core can stop without this
     * engine's help.
     */
    val isRunning: Boolean
        get() = running && Libxray_bridge.getXrayState()

    fun start(xrayConfigJson: String) {
        if (!HevSocks5Tunnel.INSTANCE.isAvailable) {
            throw RuntimeException("hev-socks5-tunnel native library unavailable: ${HevSocks5Tunnel.INSTANCE.unavailableReason}")
        }

        // If the previous start's hev pump is still alive, ask it once more to exit;
        // if it is still alive after a bounded wait, fail this start.
        HevSocks5Tunnel.INSTANCE.lastThread?.let { prev ->
            if (prev.isAlive) {
                Log.w(TAG, "перекачка прошлого запуска ещё жива — прошу выйти ещё раз")
                try { HevSocks5Tunnel.stop() } catch (e: Throwable) {
                    Log.w(TAG, "hev stop (прошлый)", e)
                }
                // Bounded wait of 6 s; if the old pump still lives, this start fails instead of
                // running two pumps on the TUN.
                try { prev.join(6000) } catch (_: InterruptedException) {}
                if (prev.isAlive) {
                    throw RuntimeException("previous tunnel pump did not exit")
                }
            }
        }

        // Per-launch SOCKS5 credentials: the socks inbound on SOCKS_PORT gets a random
        // user/pass, which buildHevYaml() hands to hev-socks5-tunnel.
        socksUser = null; socksPass = null
        var tunConfig: JSONObject? = null
        // On a parse failure the raw JSON goes to libxray unchanged and no SOCKS auth is added.
        var effectiveConfigJson = xrayConfigJson
        try {
            val cfg = JSONObject(xrayConfigJson)
            // The `_tun` block carries the TUN parameters; it is removed before the
            // JSON is handed to libxray. Without it buildTun() uses hard-coded defaults.
            tunConfig = cfg.optJSONObject("_tun")
            if (tunConfig != null) {
                cfg.remove("_tun")
                Log.i(TAG, "config-faithful TUN: applying server `_tun` spec")
            }
            val inbounds = cfg.optJSONArray("inbounds")
            if (inbounds != null) {
                for (i in 0 until inbounds.length()) {
                    val inbound = inbounds.optJSONObject(i) ?: continue
                    if (inbound.optString("protocol") == "socks" && inbound.optInt("port") == SOCKS_PORT) {
                        // Every socks inbound on SOCKS_PORT gets the same pair, since the first
                        // random token is reused for later matches.
                        val user = socksUser ?: randomToken()
                        val pass = socksPass ?: randomToken()
                        val settings = inbound.optJSONObject("settings") ?: run {
                            val s = JSONObject(); inbound.put("settings", s); s
                        }
                        settings.put("auth", "password")
                        settings.put("accounts", JSONArray().put(
                            JSONObject().put("user", user).put("pass", pass)))
                        socksUser = user; socksPass = pass
                    }
                }
            }
            effectiveConfigJson = cfg.toString()
        } catch (e: Exception) {
            Log.w(TAG, "config parse for _tun failed, hard-coded TUN: ${e.message}")
        }
        // hev is given the same MTU as the TUN, read from the same `_tun` key.
        val mtu = tunConfig?.optInt("mtu", TUN_MTU) ?: TUN_MTU

        val tun = buildTun(tunConfig)
            ?: throw RuntimeException("VpnService.Builder.establish returned null: ${service.establishFailureReason()}")
        tunFd = tun
        service.adoptTun(tun)
        Log.i(TAG, "TUN opened fd=${tun.fd}")

        val assets = "${service.filesDir.absolutePath}/xray"
        extractGeoAssetsOnce(assets)

        try {
            // libxray's environment is set once per process; later engines reuse it with the same
            // asset path.
            synchronized(coreEnvLock) {
                if (!coreEnvInitialized) {
                    // Initialised once per process with the asset directory extracted above.
                    Libxray_bridge.initEnv(assets)
                    coreEnvInitialized = true
                    Log.i(TAG, "libxray env initialised (one-shot): $assets")
                }
            }
            synchronized(coreLock) {
                // One xray-core per process is shared by all engines; a newer start takes it over,
                // whoever held it before.
                val previousOwner = coreOwner
                if (previousOwner != null || Libxray_bridge.getXrayState()) {
                    Log.w(TAG, "xray-core прошлого запуска ещё не остановлен (владелец ${previousOwner?.generation}) — " +
                            "останавливаю перед запуском $generation")
                }
                // Ownership is dropped before stopping, so the old engine's stopCoreIfOwned() will
                // not stop the core this start is about to launch.
                coreOwner = null
                try { Libxray_bridge.stopXray() } catch (t: Throwable) { Log.w(TAG, "xray stop (прошлый)", t) }
                // Wait up to 3s for the previous core to report it has stopped.
                var waitedMs = 0
                // Polls every 100 ms, at most 30 times, about 3 s; an interrupt ends the wait
                // early.
                while (Libxray_bridge.getXrayState() && waitedMs < 3000) {
                    try {
                        Thread.sleep(100L)
                        waitedMs += 100
                    } catch (_: InterruptedException) {
                        break
                    }
                }
                try {
                    Libxray_bridge.runXrayFromJSON(effectiveConfigJson)
                } catch (e: Exception) {
                    // Only the "already running" guard is retried, once, after another stop.
                    if (e.message?.contains("already running") == true) {
                        Log.w(TAG, "xray already running — повторяю запуск один раз")
                        try { Libxray_bridge.stopXray() } catch (_: Throwable) {}
                        try { Thread.sleep(700) } catch (_: InterruptedException) {}
                        Libxray_bridge.runXrayFromJSON(effectiveConfigJson)
                    } else throw e
                }
                // Set only after runXrayFromJSON returned, so a failed start never claims the
                // core.
                coreOwner = this
            }
        } catch (e: UnsatisfiedLinkError) {
            // With the kill switch on, the TUN stays open even on failure, so traffic keeps going
            // nowhere instead of leaking past the VPN.
            if (!service.getSharedPreferences("drateria_vpn_prefs", Context.MODE_PRIVATE)
                    .getBoolean("kill_switch", false)) {
                try { tun.close() } catch (_: Throwable) {}
                service.forgetTunIf(tun)
            }
            tunFd = null
            throw RuntimeException("libbox.so failed to load (unified libbox.aar missing from APK or wrong ABI): ${e.message}")
        } catch (e: Exception) {
            stopCoreAfterFailedStart(e)
            if (!service.getSharedPreferences("drateria_vpn_prefs", Context.MODE_PRIVATE)
                    .getBoolean("kill_switch", false)) {
                try { tun.close() } catch (_: Throwable) {}
                service.forgetTunIf(tun)
            }
            tunFd = null
            throw RuntimeException("xray-core failed to start: ${e.message}", e)
        }
        // Set only after the core started; the watchdog loop and onTunnelPumpGone() both depend on
        // it.
        running = true
        Log.i(TAG, "xray-core ${Libxray_bridge.xrayVersion()} started (running=${Libxray_bridge.getXrayState()})")

        // Wait for the SOCKS5 inbound to accept connections before starting hev.
        if (!waitForSocksReady(SOCKS_PORT, 5000)) {
            running = false
            stopCoreIfOwned("SOCKS-вход не поднялся")
            if (!service.getSharedPreferences("drateria_vpn_prefs", Context.MODE_PRIVATE)
                    .getBoolean("kill_switch", false)) {
                try { tun.close() } catch (_: Throwable) {}
                service.forgetTunIf(tun)
            }
            tunFd = null
            throw RuntimeException(
                "xray-core SOCKS5 inbound on 127.0.0.1:$SOCKS_PORT did not come up " +
                "within 5s — config bug or xhttp init failed"
            )
        }
        Log.i(TAG, "xray SOCKS5 listener ready on 127.0.0.1:$SOCKS_PORT")

        val hevConfig = buildHevYaml(SOCKS_PORT, mtu)
        val pump = Thread(
            MultiTaskRunnable(hevConfig, tun, this),
            "hev-socks5-tunnel",
        ).apply { isDaemon = true; start() }
        tunnelThread = pump
        // Remembered so the next start can wait for this pump if it is still alive.
        HevSocks5Tunnel.INSTANCE.lastThread = pump
        armStateWatchdog()
    }

    // With `keepTun` = true the TUN fd is left open for the service; otherwise it is closed and forgotten.
    fun stop(keepTun: Boolean = false) {
        // Cleared first so that the pump exit and the watchdog, both woken by the steps below, see
        // a deliberate stop rather than a failure.
        running = false
        stateWatchdog?.interrupt()
        stateWatchdog = null
        try { HevSocks5Tunnel.stop() } catch (t: Throwable) { Log.w(TAG, "hev stop", t) }
        try { tunnelThread?.join(5000) } catch (_: InterruptedException) {}
        tunnelThread = null
        // The core is process-wide, so a newer engine may own it by now; only the owner stops it.
        stopCoreIfOwned("stop")
        // The field is cleared before closing, so the fd is released only once here.
        val fd = tunFd; tunFd = null
        if (keepTun) {
            Log.i(TAG, "движок остановлен, интерфейс оставлен службе")
            return
        }
        try { fd?.close() } catch (_: Throwable) {}
        fd?.let { service.forgetTunIf(it) }
    }

    private fun stopCoreIfOwned(reason: String) {
        synchronized(coreLock) {
            if (coreOwner === this) {
                coreOwner = null
                try { Libxray_bridge.stopXray() } catch (t: Throwable) { Log.w(TAG, "xray stop ($reason)", t) }
            } else {
                Log.i(TAG, "xray-core уже не наш (запуск $generation, $reason) — не останавливаю")
            }
        }
    }

    // Stops the shared core after a failed start unless another engine already owns it.
    private fun stopCoreAfterFailedStart(e: Throwable) {
        synchronized(coreLock) {
            val owner = coreOwner
            // A null owner also counts as ours, because start() clears coreOwner before
            // runXrayFromJSON and sets it only after success.
            if (owner == null || owner === this) {
                coreOwner = null
                try { Libxray_bridge.stopXray() } catch (t: Throwable) {
                    Log.w(TAG, "xray stop после неудачного запуска $generation", t)
                }
            } else {
                Log.i(TAG, "запуск $generation не удался (${e.message}); xray-core уже запущен движком " +
                        "${owner.generation} — не останавливаю")
            }
        }
    }

    private fun buildTun(cfg: JSONObject?): ParcelFileDescriptor? {
        val killSwitchOn = service.getSharedPreferences("drateria_vpn_prefs", Context.MODE_PRIVATE)
            .getBoolean("kill_switch", false)
        // A blocking TUN is used only with the kill switch on.
        val builder = service.Builder()
            .setSession("Drateria")
            .setMtu(cfg?.optInt("mtu", TUN_MTU) ?: TUN_MTU)
            .setBlocking(killSwitchOn)

        // IPv4 interface from the spec (fallback single /30 only when absent).
        val addr4 = cfg?.optJSONArray("address")
        if (addr4 != null && addr4.length() > 0) {
            for (i in 0 until addr4.length()) addCidr(builder, addr4.getString(i), route = false)
        } else builder.addAddress("10.0.0.2", 30)
        val addr6 = cfg?.optJSONArray("inet6_address")

        val route4 = cfg?.optJSONArray("route4")
        if (route4 != null && route4.length() > 0) {
            for (i in 0 until route4.length()) addCidr(builder, route4.getString(i), route = true)
        } else builder.addRoute("0.0.0.0", 0)

        // IPv6 addresses are added only when at least one IPv6 route was installed.
        val route6 = cfg?.optJSONArray("route6")
        var v6Routed = false
        if (route6 != null) {
            for (i in 0 until route6.length()) {
                // Only a route that addCidr actually installed counts, so a list of invalid
                // entries leaves IPv6 off.
                if (addCidr(builder, route6.getString(i), route = true)) v6Routed = true
            }
        }
        if (v6Routed && addr6 != null) {
            for (i in 0 until addr6.length()) addCidr(builder, addr6.getString(i), route = false)
        }

        // Without an IPv6 route, IPv6 DNS servers are skipped.
        val dnsList = cfg?.optJSONArray("dns")
        if (dnsList != null && dnsList.length() > 0) {
            for (i in 0 until dnsList.length()) {
                val server = dnsList.getString(i)
                // Any server containing ':' is taken as IPv6 and dropped while no IPv6 route
                // exists.
                if (!v6Routed && server.contains(':')) continue
                builder.addDnsServer(server)
            }
        } else {
            builder.addDnsServer("1.1.1.1")
            builder.addDnsServer("8.8.8.8")
        }
        if (!v6Routed && (addr6?.length() ?: 0) > 0) {
            Log.w(TAG, "в _tun есть inet6_address, но нет route6 — адрес не добавлен, v6 закрыт системой")
        }

        TunBuilderSetup.configure(service, builder, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundServiceCompat.applyApi29(builder)
        }

        // establish() can return null; start() turns that into a failed start.
        return builder.establish()
    }

    // Parses "address/prefix" and adds it as a route or an interface address; false if skipped.
    private fun addCidr(builder: VpnService.Builder, cidr: String, route: Boolean): Boolean {
        val slash = cidr.indexOf('/')
        if (slash <= 0) {
            Log.w(TAG, "skip malformed CIDR (no prefix): $cidr")
            return false
        }
        val address = cidr.substring(0, slash).trim()
        val prefix = cidr.substring(slash + 1).trim().toIntOrNull()
        if (address.isEmpty() || prefix == null) {
            Log.w(TAG, "skip malformed CIDR: $cidr")
            return false
        }
        // Builder rejections of a bad address or prefix are caught, so one bad entry skips only
        // itself.
        return try {
            if (route) {
                builder.addRoute(address, prefix)
            } else {
                builder.addAddress(address, prefix)
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "skip invalid CIDR $cidr: ${e.message}")
            false
        }
    }

    // Polls the local SOCKS port with short TCP connects until it accepts or the timeout passes.
    private fun waitForSocksReady(port: Int, timeoutMs: Long): Boolean {
        // 5000 ms gives 5_000_000_000 ns. Each try costs up to a 100 ms connect plus a 50 ms
        // sleep, so about 33 tries at most.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (System.nanoTime() < deadline) {
            val ok = runCatching {
                Socket().use { s ->
                    s.connect(InetSocketAddress("127.0.0.1", port), 100)
                    true
                }
            }.getOrDefault(false)
            if (ok) return true
            try {
                Thread.sleep(50)
            } catch (_: InterruptedException) {
                break
            }
        }
        return false
    }

    private val stateWatchdogTask = Runnable {
        try {
            val stallDetector = TrafficStallDetector()
            // A negative stallStartMs means no stall is being timed. isStalled returns true only
            // while one is timed, so the message below reports the fromTun packets since it began.
            stallDetector.stallStartMs = -1L
            while (running) {
                // stop() interrupts this sleep, which ends the thread through the
                // InterruptedException branch.
                Thread.sleep(2000L)
                // running is checked again because it may have been cleared during the sleep.
                if (running && !Libxray_bridge.getXrayState()) {
                    Log.w(TAG, "xray-core stopped unexpectedly — signalling shutdown")
                    running = false
                    service.onEngineShutdown(generation)
                    return@Runnable
                }
                // Detects a pump that is still alive but no longer writes anything into the TUN.
                val s = if (running) HevStats.INSTANCE.read() else null
                if (s != null &&
                    stallDetector.isStalled(SystemClock.elapsedRealtime(), s)
                ) {
                    onTunnelPumpGone(
                        "завис: из интерфейса прочитано " +
                            "${if (stallDetector.stallStartMs >= 0L) s.fromTunPackets - stallDetector.stallBaselinePackets else 0L} " +
                            "пакетов, в интерфейс — ни одного"
                    )
                    return@Runnable
                }
            }
        } catch (_: InterruptedException) {
            // stop() interrupted us — normal teardown
        } catch (t: Throwable) {
            Log.w(TAG, "state watchdog error", t)
        }
    }

    private fun armStateWatchdog() {
        val t = Thread(stateWatchdogTask, "xray-state-watchdog").apply { isDaemon = true; start() }
        stateWatchdog = t
    }

    private fun buildHevYaml(socksPort: Int, mtu: Int): String {
        val user = socksUser; val pass = socksPass
        val auth = if (user != null && pass != null)
            "\n          username: '$user'\n          password: '$pass'" else ""
        return """
        tunnel:
          mtu: $mtu

        socks5:
          address: 127.0.0.1
          port: $socksPort
          udp: 'udp'$auth

        misc:
          task-stack-size: 20480
          connect-timeout: 5000
          read-write-timeout: 60000
          log-file: stderr
          log-level: warn
    """.trimIndent()
    }

    // Copies geoip.dat/geosite.dat from the APK assets into `dir`, skipping files that
    // already exist with the same size. Failures are logged and not fatal.
    private fun extractGeoAssetsOnce(dir: String) {
        val dest = File(dir)
        if (!dest.exists()) dest.mkdirs()
        for (name in listOf("geoip.dat", "geosite.dat")) {
            val dst = File(dest, name)
            try {
                val input = service.assets.open(name)
                val size = input.available().toLong()
                // Files are matched by size only, so an asset changed to the same length is not
                // copied again.
                if (dst.exists() && dst.length() == size) {
                    input.close()
                    continue
                }
                input.use { FileOutputStream(dst).use { out ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    var n = input.read(buf)
                    while (n >= 0) { out.write(buf, 0, n); n = input.read(buf) }
                } }
                Log.i(TAG, "extracted $name (${dst.length()} bytes) -> $dir")
            } catch (t: Throwable) {
                Log.w(TAG, "failed to extract $name: ${t.message}")
            }
        }
    }

    // Called when the hev pump exited, crashed or stalled: records the error and
    // signals the service to shut this engine down (once, while still running).
    private fun onTunnelPumpGone(evidence: String) {
        // Both the pump thread and the watchdog can land here; the running flag keeps the report
        // to the first caller.
        if (!running) return
        Log.w(TAG, "перекачка пакетов $evidence — туннель больше ничего не несёт")
        DrateriaVpnService.lastError = "tunnel pump ${evidence}"
        running = false
        // The reason code is chosen by the message prefix; only the watchdog's stall message
        // starts with that word.
        service.onEngineShutdown(generation, if (evidence.startsWith("завис")) "tun_pump_stuck" else "tun_pump_died")
    }

    private fun randomToken(): String =
        ByteArray(12).also { SecureRandom().nextBytes(it) }.joinToString("") { formatByte(it) }

    companion object {
        const val TAG = "DrateriaXray"
        // xray-core's SOCKS5 inbound; hev dials it.
        const val SOCKS_PORT = 10808
        const val TUN_MTU = 1500
        private val coreEnvLock = Any()
        @Volatile private var coreEnvInitialized = false
        private val coreLock = Any()
        /**
         * Read and written only under coreLock.
         */
        private var coreOwner: DrateriaXrayEngine? = null
        // Per-launch SOCKS5 login the inbound is authenticated with (buildHevYaml() embeds them).
        @Volatile var socksUser: String? = null; @Volatile var socksPass: String? = null

        @JvmStatic fun formatByte(b: Byte): String = "%02x".format(b)

        // The tunnel pump thread's body.
        @JvmStatic fun runTunnelPump(hevConfig: String, tun: ParcelFileDescriptor, engine: DrateriaXrayEngine) {
            try {
                // startWithYaml blocks on this thread for as long as the pump runs, so the
                // lines after it run only once hev has exited or thrown.
                val rc = HevSocks5Tunnel.startWithYaml(hevConfig, tun.fd)
                Log.i(TAG, "hev-socks5-tunnel exited rc=$rc")
                // After stop() has cleared running, this call returns at once, so a normal
                // teardown never reports itself as a pump failure.
                engine.onTunnelPumpGone("завершился с кодом $rc")
            } catch (t: Throwable) {
                Log.e(TAG, "hev-socks5-tunnel crashed", t)
                engine.onTunnelPumpGone("упал: ${t.message ?: t.javaClass.simpleName}")
            }
        }
    }
}
