package com.drateria.drateria

import app.vpn.DispatchFunction
import app.vpn.EngineStopTask
import app.vpn.MultiTaskRunnable
import app.vpn.NetworkUtils
import app.vpn.RunnableTask
import app.vpn.ServiceCommandTask
import app.vpn.ServiceFactory
import app.vpn.SessionKeepalive
import app.vpn.SwitchMapHolder
import app.vpn.TimedTask
import app.vpn.VpnDeathTracker
import app.vpn.VpnMode
import app.vpn.VpnServiceTask
import app.vpn.WidgetRefresher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Log

import io.nekohasekai.libbox.CommandServer

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The VPN service. A start runs the chosen engine (xray-core with hev-socks5-tunnel, or the
 * sing-box core) on one worker thread and shows the foreground notification once the tunnel is up;
 * a stop tears the engine down there too. With the kill switch on, a stop the user did not ask for
 * keeps the TUN held without an engine, so no traffic leaks. Every start and stop takes a new
 * generation; posted work carries its generation and does nothing once a newer one exists.
 */
class DrateriaVpnService : VpnService() {
    /** Written on the main thread only. */
    @Volatile var generation = 0
        private set
    @Volatile private var engine: DrateriaXrayEngine? = null
    @Volatile private var server: CommandServer? = null
    @Volatile private var engineName = ""
    @Volatile private var tun: ParcelFileDescriptor? = null
    private var holding = false
    private var startTimeout: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    // One thread, so starts and stops run in the order they were asked for.
    private val workerHolder = lazy(ServiceFactory(1))
    private val worker get() = workerHolder.value as ScheduledExecutorService
    private val exclusionsHolder = lazy(ServiceFactory(2))

    /** Package name → wall-clock ms until which TunBuilderSetup leaves that app out of the tunnel. */
    @Suppress("UNCHECKED_CAST")
    val tempExclusions get() = exclusionsHolder.value as ConcurrentHashMap<String, Long>

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startVpn(intent.getStringExtra("config") ?: "",
                if (intent.getStringExtra("engine") == ENGINE_SING_BOX) VpnMode.SING_BOX else VpnMode.XRAY)
            ACTION_STOP -> stopVpn(intent.getBooleanExtra("by_user", false))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        generation++
        // Whatever is still held is let go off the main thread.
        Thread(MultiTaskRunnable(server, engine, tun, 0), "drateria-destroy").start()
        server = null; engine = null; tun = null
        SessionKeepalive.stop(this, false)
        mainHandler.removeCallbacksAndMessages(null)
        if (workerHolder.isInitialized()) worker.shutdown()
        markDown()
        currentNotificationText = ""
        WidgetRefresher.sendWidgetRefresh(this)
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun startVpn(config: String, mode: VpnMode) {
        val gen = ++generation
        deathTracker.sweepPriorDeath(this)
        deathTracker.trimLog(filesDir)
        lastError = null
        holding = false
        // The previous generation's engine goes first; its TUN stays until the new one is adopted.
        worker.execute(VpnServiceTask(this, true, gen - 1))
        worker.execute { startEngine(gen, mode, config) }
        val timeout = ServiceCommandTask(gen, this, 6)
        startTimeout = timeout
        mainHandler.postDelayed(timeout, START_TIMEOUT_MS)
    }

    // Worker thread.
    private fun startEngine(gen: Int, mode: VpnMode, config: String) {
        mainHandler.post(RunnableTask(gen, 0, this, "Подключение…"))
        try {
            when (SwitchMapHolder.`$SwitchMap$app$vpn$VpnMode`[mode.ordinal]) {
                1 -> {
                    val e = DrateriaXrayEngine(this, gen)
                    e.start(config)
                    engine = e
                    engineName = ENGINE_XRAY
                }
                else -> {
                    val s = CommandServer(DrateriaPlatformInterface(this))
                    try {
                        s.start(config)
                    } catch (t: Throwable) {
                        try { s.close() } catch (_: Throwable) {}
                        throw t
                    }
                    server = s
                    engineName = ENGINE_SING_BOX
                }
            }
            mainHandler.post(ServiceCommandTask(gen, this, 5))
        } catch (t: Throwable) {
            lastError = t.message ?: t.javaClass.simpleName
            Log.w(TAG, "запуск $gen не удался: $lastError; файлы ядра: " +
                File(filesDir, "xray").listFiles()?.map(DispatchFunction(2))?.joinToString(", "))
            // The engine code keeps the TUN open after a failure when the kill switch is on.
            mainHandler.post(ServiceCommandTask(gen, this, if (tun != null && killSwitchOn()) 4 else 3))
        } finally {
            mainHandler.post(ServiceCommandTask(gen, this, 2))
        }
    }

    private fun stopVpn(byUser: Boolean) {
        val gen = ++generation
        // With the kill switch on, only the user's own stop lets traffic out past the tunnel.
        val keepTun = !byUser && killSwitchOn()
        SessionKeepalive.stop(this, byUser)
        worker.execute(VpnServiceTask(this, keepTun, gen))
    }

    private fun tunnelUp() {
        isRunning = true
        activeEngine = engineName
        val upAt = System.currentTimeMillis()
        // Read by VpnDeathTracker.sweepPriorDeath in the next process if this one dies while up.
        getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("tunnel_expected", true)
            .putLong("tunnel_up_at", upAt)
            .putInt("tunnel_boot", Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1))
            .apply()
        mainHandler.post(TimedTask(upAt, this, getString(R.string.drateria_status_running) + " · " + engineName))
        SessionKeepalive.start(this)
        if (engine != null) Log.i(TAG, "туннель поднят, счётчики hev: ${HevStats.INSTANCE.status()}")
    }

    private fun holdTun(gen: Int) {
        markDown()
        holding = true
        showNotification("Kill switch: трафик заблокирован", 0L)
        mainHandler.postDelayed(ServiceCommandTask(gen, this, 0), HOLD_CHECK_MS)
    }

    private fun goDown() {
        markDown()
        holding = false
        currentNotificationText = ""
        stopForeground(STOP_FOREGROUND_REMOVE)
        WidgetRefresher.sendWidgetRefresh(this)
        stopSelf()
    }

    private fun markDown() {
        isRunning = false
        activeEngine = ""
        getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean("tunnel_expected", false).apply()
    }

    // With upSince > 0 the notification counts the time since the tunnel came up.
    private fun showNotification(text: String, upSince: Long) {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        builder.setSmallIcon(R.drawable.ic_tile_connected).setContentTitle("Drateria").setContentText(text).setOngoing(true)
        if (upSince > 0L) builder.setWhen(upSince).setUsesChronometer(true)
        startForeground(NOTIFICATION_ID, builder.build())
        currentNotificationText = text
        WidgetRefresher.sendWidgetRefresh(this)
    }

    private fun killSwitchOn(): Boolean =
        getSharedPreferences("drateria_vpn_prefs", Context.MODE_PRIVATE).getBoolean("kill_switch", false)

    /** The service holds the TUN (kill switch) while no engine runs. */
    fun isHoldingWithoutEngine(): Boolean = holding && tun != null

    /** Why VpnService.Builder.establish() gave no interface. */
    fun establishFailureReason(): String =
        if (VpnService.prepare(this) != null) "VPN permission not granted (or taken by another VPN app)"
        else "the system gave no interface (another app's always-on VPN?)"

    /** The service owns the TUN from now on; one it held before is closed. */
    fun adoptTun(pfd: ParcelFileDescriptor) {
        val old = synchronized(this) { tun.also { tun = pfd } }
        if (old != null && old !== pfd) try { old.close() } catch (_: Throwable) {}
    }

    /** The caller closed pfd; forget it if it is the one held. */
    fun forgetTunIf(pfd: ParcelFileDescriptor) {
        synchronized(this) { if (tun === pfd) tun = null }
    }

    /** The engine of [generation] lost its core or its packet pump (any thread). */
    @JvmOverloads
    fun onEngineShutdown(generation: Int, reason: String = "engine_stopped") {
        if (generation != this.generation) return
        val detail = lastError ?: "$engineName: ядро остановилось само"
        lastError = detail
        deathTracker.recordDeath(this, reason, detail, System.currentTimeMillis())
        // Stops, or holds the TUN when the kill switch is on.
        mainHandler.post(ServiceCommandTask(generation, this, 3))
    }

    companion object {
        private const val TAG = "DrateriaVpn"
        private const val ACTION_START = "com.drateria.START"
        private const val ACTION_STOP = "com.drateria.STOP"
        private const val ENGINE_XRAY = "xray"
        private const val ENGINE_SING_BOX = "sing-box"
        private const val STATE_PREFS = "drateria_vpn_state"
        private const val CHANNEL_ID = "drateria_vpn"
        private const val NOTIFICATION_ID = 1
        // Longest xray start: 6 s old pump + 3 s old core + 0.7 s retry + 5 s SOCKS wait.
        private const val START_TIMEOUT_MS = 30_000L
        private const val STOP_WAIT_S = 10L
        private const val HOLD_CHECK_MS = 10_000L
        internal val deathTracker = VpnDeathTracker()

        @JvmField @Volatile var isRunning = false
        /** "xray", "sing-box", or "" when none. */
        @JvmField @Volatile var activeEngine = ""
        @JvmField @Volatile var instance: DrateriaVpnService? = null
        /** "" until a notification is shown. */
        @JvmField @Volatile var currentNotificationText = ""
        @JvmField @Volatile var lastError: String? = null
        @JvmField var priorDeathSwept = false
        @JvmField var priorDeathFound = false
        @JvmField var priorTunnelWasUp = false

        // Worker thread: the stop step. Teardown runs on its own thread with a bounded wait, so a
        // core that hangs cannot block the next start for good.
        @JvmStatic
        fun runStopVpn(service: DrateriaVpnService, keepTun: Boolean, generation: Int) {
            val e = service.engine
            val s = service.server
            service.engine = null
            service.server = null
            if (e != null || s != null) {
                val latch = CountDownLatch(1)
                Thread(EngineStopTask(s, e, keepTun, DrateriaPlatformInterface.active, latch), "drateria-stop").start()
                if (!latch.await(STOP_WAIT_S, TimeUnit.SECONDS)) Log.w(TAG, "движок не остановился за $STOP_WAIT_S с")
            }
            if (!keepTun) service.tun?.let { try { it.close() } catch (_: Throwable) {}; service.forgetTunIf(it) }
            service.mainHandler.post(VpnServiceTask(keepTun, generation, service))
        }

        // Main thread: the stop is reported, unless a newer start took over meanwhile.
        @JvmStatic
        fun runStopCompletion(service: DrateriaVpnService, keepTun: Boolean, emittedGeneration: Int) {
            if (emittedGeneration != service.generation) return
            if (keepTun && service.tun != null) service.holdTun(emittedGeneration) else service.goDown()
        }

        @JvmStatic
        fun runStopVpnCleanup(server: CommandServer?, engine: DrateriaXrayEngine?, keepTun: Boolean, monitor: Any?, latch: CountDownLatch) {
            try {
                try { server?.close() } catch (t: Throwable) { Log.w(TAG, "sing-box close", t) }
                try { engine?.stop(keepTun) } catch (t: Throwable) { Log.w(TAG, "xray stop", t) }
                NetworkUtils.stopMonitor(monitor)
            } finally {
                latch.countDown()
            }
        }

        @JvmStatic
        fun runOnDestroyCleanup(server: CommandServer?, engine: DrateriaXrayEngine?, tun: ParcelFileDescriptor?) {
            try { server?.close() } catch (t: Throwable) { Log.w(TAG, "sing-box close", t) }
            try { engine?.stop() } catch (t: Throwable) { Log.w(TAG, "xray stop", t) }
            try { tun?.close() } catch (_: Throwable) {}
        }

        // Main thread: the notification for a tunnel up since `time`.
        @JvmStatic
        fun runTimedUpdate(time: Long, service: DrateriaVpnService, text: String) {
            service.showNotification(text, time)
        }

        @JvmStatic
        fun runStatusUpdate(service: DrateriaVpnService, generation: Int, text: String) {
            if (generation == service.generation) service.showNotification(text, 0L)
        }

        // Holds only while the kill switch stays on; once it is turned off the TUN is let go.
        @JvmStatic
        fun runHoldWatchdog(generation: Int, service: DrateriaVpnService) {
            if (generation != service.generation || !service.isHoldingWithoutEngine()) return
            if (!service.killSwitchOn()) {
                service.stopVpn(false)
                return
            }
            service.mainHandler.postDelayed(ServiceCommandTask(generation, service, 0), HOLD_CHECK_MS)
        }

        // Drops the exclusions whose time is up; the next TUN routes those apps again.
        @JvmStatic
        fun runTempExclusionExpiry(generation: Int, service: DrateriaVpnService) {
            if (generation != service.generation) return
            val now = System.currentTimeMillis()
            service.tempExclusions.values.removeIf { it <= now }
        }

        // Main thread: the start attempt ended, so its timeout is no longer needed.
        @JvmStatic
        fun runStartVpnCleanup(generation: Int, service: DrateriaVpnService) {
            if (generation == service.generation) service.startTimeout?.let { service.mainHandler.removeCallbacks(it) }
        }

        @JvmStatic
        fun stopVpnIfCurrent(generation: Int, service: DrateriaVpnService) {
            if (generation == service.generation) service.stopVpn(false)
        }

        @JvmStatic
        fun runStartFailureHold(generation: Int, service: DrateriaVpnService) {
            if (generation == service.generation) service.holdTun(generation)
        }

        // Main thread: the engine came up; the tunnel counts as up only if no stop or newer start
        // came meanwhile (their teardown is already queued behind the start).
        @JvmStatic
        fun runGenerationCheck(generation: Int, service: DrateriaVpnService) {
            if (generation == service.generation) service.tunnelUp()
        }

        @JvmStatic
        fun runGenerationTimeout(generation: Int, service: DrateriaVpnService) {
            if (generation != service.generation) return
            lastError = "запуск не уложился в ${START_TIMEOUT_MS / 1000} с"
            service.stopVpn(false)
        }

        @JvmStatic
        fun describeFile(file: File): CharSequence = "${file.name} (${file.length()} B)"
    }
}
