/*
 * Connects the libbox core to Android's VpnService: it opens the TUN device, reports the device's
 * networks as interfaces, protects sockets and tells the core which physical network is the
 * default. startDefaultInterfaceMonitor registers a request for internet, non-VPN networks on its
 * own handler thread, then pushes the best network through pushNetwork, which sets it as the
 * service's underlying network and notifies the listener. checkPushed compares each push with the
 * last snapshot written by getInterfaces, using snapshotSeq to tell whether the core has re-read
 * the list since the push. When the pushed interface is missing, retries are posted with growing
 * delays. lpSeen and capsSeen are consulted before ConnectivityManager, and monitorClosed stops
 * every push and retry path once the monitor is closed.
 */
package com.drateria.drateria

import app.vpn.InterfaceList
import app.vpn.NetworkMonitorCallback
import app.vpn.NetworkMonitorHandle
import app.vpn.NetworkMonitorStopper
import app.vpn.NetworkUtils
import app.vpn.SnapshotIface
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.system.OsConstants
import android.util.Log
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import setup.TunBuilderSetup

class DrateriaPlatformInterface(private val service: DrateriaVpnService) : PlatformInterface {

    /**
     * Every lookup that the lpSeen or capsSeen caches cannot answer goes through this
     * ConnectivityManager.
     */
    @JvmField val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * This is the handler of the monitor thread. While it is null, scheduleRetry does nothing.
     */
    @Volatile private var monitorHandler: Handler? = null
    @Volatile private var monitorListener: InterfaceUpdateListener? = null
    /**
     * pushNetwork checks this flag both before and after taking pushLock, so a close that lands
     * while a push waits for the lock still stops that push.
     */
    @JvmField @Volatile var monitorClosed = false
    private var monitorReg: NetworkMonitorHandle? = null
    /**
     * Retries prefer this network while the system still knows it. getInterfaces also adds it when
     * allNetworks drops it but its link properties are cached.
     */
    @JvmField @Volatile var trackedNetwork: Network? = null
    /**
     * The local DNS resolver reads this through a lambda on each use. It is cleared when a null
     * network is pushed.
     */
    @JvmField @Volatile var underlyingNetwork: Network? = null
    @JvmField val lpSeen = ConcurrentHashMap<Network, LinkProperties>()
    @JvmField val capsSeen = ConcurrentHashMap<Network, android.net.NetworkCapabilities>()


    fun nameOf(n: Network): String {
        // Falls back to "?" when neither the cache nor the system has link properties or an
        // interface name for the network.
        return (lpSeen[n] ?: cm.getLinkProperties(n))?.interfaceName ?: "?"
    }

    /**
     * Switching to a new network removes cached entries for every other network, so the caches
     * hold at most the new one. Passing null empties both caches. Calling it again with the same
     * network returns early and keeps the caches.
     */
    fun track(network: Network?) {
        if (this.trackedNetwork == network) return
        lpSeen.keys.retainAll { it == network }
        capsSeen.keys.retainAll { it == network }
        this.trackedNetwork = network
    }

    /**
     * A failed protect is only logged, not thrown, so the core goes on using a socket that is
     * still routed into the tunnel.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (!service.protect(fd)) {
            Log.e("DrateriaVpn", "VpnService.protect($fd) returned false — socket stays inside the tunnel")
        }
    }

    /**
     * The flag is set first so that concurrent pushes and retries bail out. The handle is read and
     * nulled before it is stopped, so this path stops a given registration only once.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        monitorClosed = true
        monitorListener = null
        val reg = monitorReg
        monitorReg = null
        NetworkUtils.stopMonitor(reg)
        lpSeen.clear()
        capsSeen.clear()
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int,
    ): ConnectionOwner {
        throw UnsupportedOperationException("connection owner lookup not implemented")
    }

    /**
     * Joins each ConnectivityManager network to a java.net.NetworkInterface by interface name and
     * builds the list handed to the core. It also replaces lastSnapshot and bumps snapshotSeq,
     * which checkPushed depends on.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        // If the system enumeration fails, the list is empty and each interface is then looked up
        // with getByName.
        val nativeInterfaces = try {
            NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.w("DrateriaVpn", "getNetworkInterfaces: ${e.message}")
            emptyList()
        }

        val snap = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        val snapshot = mutableListOf<SnapshotIface>()
        val dump = StringBuilder("getInterfaces:")
        val networks = try {
            cm.allNetworks.toList()
        } catch (e: Exception) {
            NetworkUtils.logEvent("getInterfaces: allNetworks failed: ${e.javaClass.simpleName}")
            emptyList<Network>()
        }.toMutableList()
        // A tracked network that allNetworks no longer returns is still reported, but only while
        // its link properties are cached.
        trackedNetwork?.let { t ->
            if (t !in networks && lpSeen.containsKey(t)) networks.add(t)
        }
        for (network in networks) {
            try {
                // A network lacking link properties, capabilities or an interface name is skipped
                // without a log entry.
                val lp = lpSeen[network] ?: cm.getLinkProperties(network) ?: continue
                val caps = capsSeen[network] ?: cm.getNetworkCapabilities(network) ?: continue
                val ifName = lp.interfaceName ?: continue
                val native = nativeInterfaces.firstOrNull { it.name == ifName }
                    ?: NetworkInterface.getByName(ifName)
                // An interface the JVM cannot see is skipped, and only a non-VPN one is logged.
                if (native == null) {
                    if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        NetworkUtils.logEvent(
                            "getInterfaces: $ifName ${NetworkUtils.describeCapabilities(caps)} not visible to the system list — skipped")
                    }
                    continue
                }

                val addrStrings = mutableListOf<String>()
                for (ia in native.interfaceAddresses) {
                    val hostAddr = ia.address?.hostAddress ?: continue
                    // Drops the scope suffix: "fe80::1%wlan0" with a prefix length of 64 becomes
                    // "fe80::1/64".
                    val cleanAddr = hostAddr.substringBefore('%')
                    val prefixLen = ia.networkPrefixLength.toInt()
                    addrStrings.add("$cleanAddr/$prefixLen")
                }

                // The first matching transport wins, so a network reporting both Wi-Fi and
                // cellular gets 0.
                val ifType = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }

                // UP and RUNNING come from the INTERNET capability, not from the kernel's link
                // state. A Wi-Fi network with internet that supports multicast ends up with
                // IFF_UP, IFF_RUNNING and IFF_MULTICAST.
                var flags = 0
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                }
                if (native.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
                if (native.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
                try { 
                    if (native.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
                } catch (e: Exception) { Log.i("DrateriaVpn", "supportsMulticast($ifName): ${e.message}") }

                val dnsList = mutableListOf<String>()
                for (dns in lp.dnsServers) {
                    dns.hostAddress?.let { dnsList.add(it) }
                }

                // If the MTU cannot be read, 1500 is reported.
                val mtu = try { 
                    native.mtu 
                } catch (e: Exception) { 
                    Log.i("DrateriaVpn", "mtu($ifName): ${e.message}")
                    1500 
                }

                val ni = io.nekohasekai.libbox.NetworkInterface()
                ni.setName(ifName)
                ni.setIndex(native.index)
                ni.setMTU(mtu)
                ni.setAddresses(stringIter(addrStrings))
                ni.setFlags(flags)
                ni.setType(ifType)
                ni.setDNSServer(stringIter(dnsList))
                ni.setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                snap.add(ni)
                // Only an up, non-VPN entry counts as usable, and checkPushed needs at least one
                // usable entry.
                val ifUp = (flags and OsConstants.IFF_UP) != 0
                snapshot.add(
                    SnapshotIface(
                        native.index,
                        "$ifName idx=${native.index} ${NetworkUtils.describeCapabilities(caps)} ${if (ifUp) "up" else "down"}",
                        ifUp && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    ),
                )
                dump.append(" $ifName(idx=${native.index},type=$ifType,flags=0x${flags.toString(16)},addrs=${addrStrings.size})")
            } catch (e: Exception) {
                // Один «кривой» интерфейс не должен уронить весь список.
                NetworkUtils.logEvent("getInterfaces: one network failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        // The snapshot is written before the counter is increased, so a reader that sees the new
        // sequence number also sees the new list.
        lastSnapshot = snapshot
        snapshotSeq++
        Log.d("DrateriaVpn", dump.toString())
        return InterfaceList(snap)
    }

    /**
     * Each call wraps a fresh iterator over the list. Note that len reports the full list size,
     * not the number of items left.
     */
    private fun stringIter(list: List<String>): StringIterator {
        return object : StringIterator {
            private val it = list.iterator()
            override fun hasNext(): Boolean = it.hasNext()
            override fun len(): Int = list.size
            override fun next(): String = it.next() ?: ""
        }
    }

    /**
     * The lambda makes the resolver use whichever network is underlying at query time, not the one
     * present when the resolver was created.
     */
    override fun localDNSTransport(): LocalDNSTransport = DrateriaLocalResolver { underlyingNetwork }


    /**
     * Blocking mode comes from a stored boolean preference that defaults to false. IPv4 addresses
     * are added at once, while IPv6 addresses are only collected. For example, a config with an
     * IPv6 address but autoRoute off leaves anyV6 false, so the address is dropped with a warning.
     */
    override fun openTun(options: TunOptions): Int {
        val kw = service.getSharedPreferences("drateria_vpn_prefs", Context.MODE_PRIVATE)
            .getBoolean("kill_switch", false)
        val b = service.Builder().setSession("Drateria").setMtu(options.mtu).setBlocking(kw)

        // IPv4-адреса — всегда. IPv6 — только если его реально заводим (пачка маршрутов + DNS-адрес ниже).
        run {
            val it = options.inet4Address
            while (it != null && it.hasNext()) {
                val p = it.next()
                b.addAddress(p.address(), p.prefix())
            }
        }
        val tunV6 = mutableListOf<Pair<String, Int>>()
        run {
            val it = options.inet6Address
            while (it != null && it.hasNext()) {
                val p = it.next()
                tunV6.add(p.address() to p.prefix())
            }
        }

        var anyV6 = false
        if (options.autoRoute) {
            run {
                // Весь трафик v4 заворачиваем в TUN.
                val it = options.inet4RouteRange
                while (it != null && it.hasNext()) {
                    val p = it.next()
                    b.addRoute(p.address(), p.prefix())
                }
            }
            run {
                val it = options.inet6RouteRange
                while (it != null && it.hasNext()) {
                    val p = it.next()
                    b.addRoute(p.address(), p.prefix())
                    anyV6 = true
                }
            }
        }
        // IPv6 включаем только если есть и маршрут, и адрес; иначе v6-адрес не добавляется.
        if (anyV6) tunV6.forEach { (a, p) -> b.addAddress(a, p) }
        else if (tunV6.isNotEmpty()) Log.w("DrateriaVpn",
            "конфиг объявил v6-адрес без v6-маршрута — адрес не добавлен, v6 закрыт системой")

        // v6-адрес DNS добавляем только при наличии v6-маршрута.
        try {
            options.dnsServerAddress?.let {
                if (anyV6 || !it.value.contains(':')) b.addDnsServer(it.value)
            }
        } catch (e: Exception) {
            Log.w("DrateriaVpn", "no DNS in TunOptions: ${e.message}")
        }

        // Runs after the addresses, routes and DNS are set and before establish.
        TunBuilderSetup.configure(service, b, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            b.setMetered(false)
        }
        // A null from establish becomes an exception carrying the service's failure reason, so the
        // core never gets a descriptor that is not valid.
        val pfd = b.establish() ?: run {
            val reason = service.establishFailureReason()
            throw RuntimeException("VpnService.Builder.establish returned null: $reason")
        }
        // The service receives the descriptor object, and only its integer fd is returned to the
        // core.
        service.adoptTun(pfd)
        Log.i("DrateriaVpn", "TUN opened, fd=${pfd.fd}")
        return pfd.fd
    }

    /**
     * Notifications from the core are only logged.
     */
    override fun sendNotification(notification: Notification?) {
        Log.i("DrateriaVpn", "notification: ${notification?.title} / ${notification?.body}")
    }

    @Volatile private var lastSnapshot: List<SnapshotIface> = emptyList()

    /**
     * getInterfaces increases this. pushNetwork captures it before notifying the listener.
     */
    @Volatile private var snapshotSeq: Long = 0
    private val pushLock = Any()
    /**
     * Indexes RETRY_DELAYS_MS. It is reset by a successful check or by a push with resetRetries.
     */
    private var retryCount = 0

    /**
     * Using a single Runnable instance lets removeCallbacks cancel an already queued retry.
     */
    private val retryPush = Runnable { runRetryPush() }

    /**
     * If no getInterfaces call finished since the push read the counter, nothing can be judged
     * yet, so it returns without a retry. Otherwise faults are checked in order. Example: wlan0
     * pushed with index 30 while the usable entries have indexes 12 and 15 gives "the chosen
     * interface is not in the list" and a retry after 500 ms.
     */
    private fun checkPushed(pushedName: String?, pushedIndex: Int, reason: String, seq: Long) {
        // Проверяем только если ядро успело перечитать список интерфейсов после пуша.
        if (snapshotSeq == seq) return
        val snapshot = lastSnapshot
        val usable = snapshot.filter { it.usable }
        val fault = when {
            // A name paired with index -1 means the interface index could not be resolved.
            pushedName != null && pushedIndex == -1 -> "index of $pushedName not found"
            usable.isEmpty() -> "no usable non-VPN interface in the list"
            pushedIndex != -1 && usable.none { it.index == pushedIndex } ->
                "the chosen interface is not in the list"
            else -> null
        }
        if (fault == null) {
            lastPushGood = true
            retryCount = 0
        } else {
            lastPushGood = false
            NetworkUtils.logEvent(
                "$reason: $fault; chosen=${pushedName ?: "none"} idx=$pushedIndex; list=[${snapshot.joinToString("; ") { describeSnapIface(it) }}]")
            scheduleRetry()
        }
    }

    private var lastPushGood = false

    /**
     * The unlocked check is a cheap exit, and the check repeated under the lock catches a close
     * that happened in between. A null network is pushed as an empty name with index -1. A network
     * with no interface name yet is not pushed, and a retry is scheduled instead.
     */
    fun pushNetwork(network: Network?, reason: String, resetRetries: Boolean) {
        if (monitorClosed) return
        synchronized(pushLock) {
        val listener = monitorListener
            ?: return
        if (monitorClosed) return
        if (resetRetries) retryCount = 0
        // Captured before updateDefaultInterface, so a list refresh triggered by this push makes
        // the sequence number differ in checkPushed.
        val observedSeq = snapshotSeq
        if (network == null) {
            underlyingNetwork = null
            listener.updateDefaultInterface("", -1, false, false)
            checkPushed(null, -1, reason, observedSeq)
            return
        }
        val lp = lpSeen[network] ?: cm.getLinkProperties(network)
        val ifName = lp?.interfaceName
        if (ifName == null) {
            // Не пушим «ноль»: ждём имени интерфейса и пробуем снова.
            lastPushGood = false
            if (reason == "available") Log.i("DrateriaVpn", "iface monitor: available before link properties")
            else NetworkUtils.logEvent(
                "$reason: the chosen network has no interface name yet — not pushed; now=[${NetworkUtils.listInterfaces(cm).joinToString("; ")}]")
            scheduleRetry()
            return
        }
        val caps = capsSeen[network] ?: cm.getNetworkCapabilities(network)
        val iface = NetworkUtils.getInterfaceIndex(ifName)
        // Признаки сети для ядра: metered и expensive.
        val metered = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // On Android 11 a cellular network lacking NOT_METERED and NOT_CONGESTED is pushed with
        // metered and expensive both true. Below Android 11, expensive is always false.
        val expensive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
        underlyingNetwork = network
        // If setUnderlyingNetworks fails, it is only logged and the listener is still told about
        // the interface.
        try {
            service.setUnderlyingNetworks(arrayOf(network))
        } catch (t: Throwable) {
            Log.w("DrateriaVpn", "setUnderlyingNetworks: ${t.message}")
        }
        Log.d("DrateriaVpn", "underlying iface ($reason): $ifName idx=$iface")
        listener.updateDefaultInterface(ifName, iface, metered, expensive)
        checkPushed(ifName, iface, reason, observedSeq)
        }
    }

    /**
     * Runs on the monitor thread. It passes resetRetries as false so the delay table keeps
     * advancing, and it logs exceptions instead of letting them reach the looper.
     */
    private fun runRetryPush() {
        if (monitorClosed) return
        try {
            // Отслеживаемая сеть, если она ещё жива, иначе лучшая не-VPN сеть.
            val pick = trackedNetwork?.takeIf { capsSeen.containsKey(it) || cm.getNetworkCapabilities(it) != null }
                ?: NetworkUtils.findBestNetwork(cm, null)?.first
            pushNetwork(pick, "retry", false)
        } catch (e: Exception) {
            NetworkUtils.logEvent("retry failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Every call site shown holds pushLock, because retryCount is shared with checkPushed. After
     * three failed checks it stops until a new network change resets the count.
     */
    private fun scheduleRetry() {
        val handler = monitorHandler ?: return
        if (monitorClosed) return
        if (retryCount >= RETRY_DELAYS_MS.size) {
            NetworkUtils.logEvent("re-push gave up; waiting for the next network change")
            return
        }
        val delay = RETRY_DELAYS_MS[retryCount]
        retryCount++
        handler.removeCallbacks(retryPush)
        handler.postDelayed(retryPush, delay)
    }

    /**
     * Each start creates a new handler thread. On Android O and later, callbacks are delivered on
     * that thread's handler. If registration throws, the thread is quit, the monitor is marked
     * closed and the exception is rethrown. Otherwise the handle is stored both here and in the
     * companion, and the best network is pushed at once, or a retry is scheduled if none exists.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        monitorClosed = false
        monitorListener = listener
        val thread = HandlerThread("drateria-iface").apply { start() }
        val handler = Handler(thread.looper)
        monitorHandler = handler
        val callbackRef = NetworkMonitorCallback(0, this)
        val reg = NetworkMonitorHandle(cm, callbackRef, thread, NetworkMonitorStopper(this, handler))
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cm.requestNetwork(request, callbackRef, handler)
            } else {
                cm.requestNetwork(request, callbackRef)
            }
        } catch (e: RuntimeException) {
            // Не зарегистрировались — закрываем сами.
            monitorClosed = true
            thread.quitSafely()
            throw e
        }
        monitorReg = reg
        synchronized(Companion) {
            active = reg
        }
        try {
            val best = NetworkUtils.findBestNetwork(cm, null)?.first
            if (best == null) {
                NetworkUtils.logEvent("monitor start: no non-VPN internet network; now=[${NetworkUtils.listInterfaces(cm).joinToString("; ")}]")
                // Takes pushLock because scheduleRetry changes retryCount.
                synchronized(pushLock) { scheduleRetry() }
                return
            }
            pushNetwork(best, "start", true)
        } catch (e: Exception) {
            NetworkUtils.logEvent("monitor start push failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    override fun useProcFS(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    override fun clearDNSCache() { }

    override fun includeAllNetworks(): Boolean = false

    override fun systemCertificates(): StringIterator = stringIter(emptyList())

    override fun underNetworkExtension(): Boolean = false

    /**
     * Tells the core to use autoDetectInterfaceControl above, which protects each socket it is
     * given.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    companion object {
        @JvmField var lastEventFirstStamp = ""
        @JvmField var lastEventCount = 0
        @JvmField var lastEventText: String? = null
        private const val EVENTS_MAX = 16
        @JvmField val events = kotlin.collections.ArrayDeque<String>()

        /**
         * Retries fire about 0.5 s, 1.5 s and 4 s after successive failed checks, then stop.
         */
        private val RETRY_DELAYS_MS = longArrayOf(500, 1500, 4000)

        /**
         * Holds the latest monitor registration and is written under the companion's lock.
         */
        @JvmField @Volatile var active: NetworkMonitorHandle? = null

        /**
         * Besides setting the flag, this drops every queued message on the handler, including a
         * pending retry.
         */
        @JvmStatic fun closeMonitor(platform: DrateriaPlatformInterface, handler: Handler) {
            platform.monitorClosed = true
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * Returns the text built in getInterfaces, for example "wlan0 idx=30 … up".
         */
        @JvmStatic fun describeSnapIface(s: SnapshotIface): CharSequence = s.desc
    }
}
