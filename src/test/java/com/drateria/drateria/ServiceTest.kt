/*
 * Tests DrateriaVpnService end to end under Robolectric with the Xray engine, along with the
 * quick-settings tile, home-screen widget and session keepalive that follow its state. start
 * builds the service from a START intent and waits for the static running flag. stop sends a STOP
 * intent through onStartCommand, waits until the service stops itself and then destroys it, as
 * Android would. Results are read from the service's static fields and from the drateria_vpn_state
 * preferences, which keep the tunnel-expected flag and death records across starts. reset clears
 * the running flag and last error before each test, because static fields outlive the service
 * objects.
 */
package com.drateria.drateria

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.service.quicksettings.IQSService
import android.service.quicksettings.IQSTileService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.ImageView
import android.widget.TextView
import app.device.DeviceIdentity
import app.vpn.SessionKeepalive
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.libxray_bridge.Libxray_bridge
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import tasks.LateEngineCloseTask

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read fetches the preferences afresh. Mode 0 is private mode.
     */
    private val state get() = app.getSharedPreferences("drateria_vpn_state", 0)
    /**
     * A minimal Xray config with one socks inbound, used for every start in this file.
     */
    private val config = """{"inbounds":[{"protocol":"socks","port":10808}]}"""

    @Before fun reset() {
        DrateriaVpnService.isRunning = false
        DrateriaVpnService.lastError = null
    }

    /**
     * Unlike the helpers in the other tests, this one fails the test on timeout instead of
     * returning. The looper is idled after each sleep so that work posted to the main thread runs.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun start(): ServiceController<DrateriaVpnService> {
        val intent = Intent("com.drateria.START").putExtra("engine", "xray").putExtra("config", config)
        val controller = Robolectric.buildService(DrateriaVpnService::class.java, intent).create().startCommand(0, 1)
        waitFor { DrateriaVpnService.isRunning }
        return controller
    }

    // The tile's stop; once the service stopped itself, Android destroys it.
    private fun stop(controller: ServiceController<DrateriaVpnService>,
                     intent: Intent = Intent("com.drateria.STOP").putExtra("by_user", true)) {
        // Start id 2 follows the id 1 used by start.
        controller.get().onStartCommand(intent, 0, 2)
        waitFor { shadowOf(controller.get()).isStoppedBySelf }
        controller.destroy()
    }

    @Test fun xrayStartComesUpAndUserStopClearsIt() {
        // 1 MiB + 1 of log; the last 256 KiB has its first line break at index 9.
        val log = File(app.filesDir, "data/sing-box.log")
        log.parentFile!!.mkdirs()
        // 1,048,577 bytes of 97 with one newline 9 bytes into the last 262,144. Everything after
        // that newline comes to 262,144 - 10 bytes, the length expected after start.
        log.writeBytes(ByteArray(1_048_577) { if (it == 1_048_577 - 262_144 + 9) 10 else 97 })
        val service = start()
        // Starting the service cut the log down to what follows the first line break in its last
        // 256 KiB, so no partial line is kept.
        assertEquals(262_144L - 10, log.length())
        assertEquals("xray", DrateriaVpnService.activeEngine)
        assertEquals("VPN включён · xray", DrateriaVpnService.currentNotificationText)
        // The service sets tunnel_expected while it is up, and a user stop clears it.
        // priorTunnelIsReportedOnceAndRebootIsNot checks how a later start treats a flag left set.
        assertTrue(state.getBoolean("tunnel_expected", false))
        // Starting the xray engine put both geo files in place under files/xray.
        for (geo in listOf("geoip.dat", "geosite.dat")) assertTrue(geo, File(app.filesDir, "xray/$geo").isFile)
        stop(service)
        assertFalse(DrateriaVpnService.isRunning)
        assertEquals("", DrateriaVpnService.activeEngine)
        assertEquals("", DrateriaVpnService.currentNotificationText)
        assertFalse(state.getBoolean("tunnel_expected", true))
    }

    @Test fun engineLossRecordsItsDeathCode() {
        val service = start()
        // Stopping the core directly, without going through the engine, makes the service stop
        // itself and record engine_stopped.
        Libxray_bridge.stopXray()
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        assertEquals("engine_stopped", state.getString("death_code", null))
        assertNotNull(DrateriaVpnService.lastError)
    }

    @Test fun killSwitchHoldsTunAfterEngineLossUntilUserStop() {
        app.getSharedPreferences("drateria_vpn_prefs", 0).edit().putBoolean("kill_switch", true).commit()
        val service = start()
        Libxray_bridge.stopXray()
        // With the kill switch on, the service holds the TUN after losing the engine. It is
        // neither running nor stopped until the user's stop releases it.
        waitFor { service.get().isHoldingWithoutEngine() }
        assertFalse(DrateriaVpnService.isRunning)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        stop(service)
        assertFalse(service.get().isHoldingWithoutEngine())
    }

    @Test fun priorTunnelIsReportedOnceAndRebootIsNot() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1)) // booted an hour ago
        // 7 is the current boot count, so a record from boot 7 belongs to this boot and one from
        // boot 6 predates a reboot.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        // Leaves the trace of a tunnel that was up and never cleanly stopped: the expected flag
        // set, no death code, an up time of now and the given boot.
        fun priorTunnel(boot: Int) = state.edit().putBoolean("tunnel_expected", true).remove("death_code")
            .putLong("tunnel_up_at", System.currentTimeMillis()).putInt("tunnel_boot", boot).commit()
        // Cleared so that the next start sweeps the leftover record again.
        DrateriaVpnService.priorDeathSwept = false
        priorTunnel(7)
        stop(start())
        // The first sweep turns the leftover record from this boot into process_gone.
        assertEquals("process_gone", state.getString("death_code", null))
        priorTunnel(7)
        stop(start())
        // The sweep already ran in this process, so the second leftover is not reported.
        assertNull(state.getString("death_code", null))
        DrateriaVpnService.priorDeathSwept = false // as in a new process
        priorTunnel(6)
        stop(start())
        // A record from an earlier boot ended in a reboot, which is not reported as a death.
        assertNull(state.getString("death_code", null))
    }

    @Test fun tileMirrorsVpnAndTapOpensAppOrStops() {
        val opened = mutableListOf<PendingIntent>()
        // Only startActivity does anything: it records the pending intents the tile asks to open.
        // Every other member returns a default.
        val host = object : IQSService.Stub() { // System UI's side of the binding
            override fun getTile(token: IBinder?) = Tile()
            override fun startActivity(token: IBinder?, intent: PendingIntent) { opened += intent }
            override fun updateQsTile(tile: Tile?, token: IBinder?) {}
            override fun updateStatusIcon(token: IBinder?, icon: android.graphics.drawable.Icon?, label: String?) {}
            override fun onShowDialog(token: IBinder?) {}
            override fun onStartActivity(token: IBinder?) {}
            override fun isLocked() = false
            override fun isSecure() = false
            override fun startUnlockAndRun(token: IBinder?) {}
            override fun onDialogHidden(token: IBinder?) {}
            override fun onStartSuccessful(token: IBinder?) {}
        }
        // The host binder and a token are passed as extras, and onBind returns the IQSTileService
        // interface that the test then calls as System UI would.
        val bind = Intent(TileService.ACTION_QS_TILE).putExtras(Bundle().apply { putBinder("service", host); putBinder("token", android.os.Binder()) })
        val tileService = Robolectric.buildService(DrateriaTileService::class.java, bind).create().get()
        val tile = IQSTileService.Stub.asInterface(tileService.onBind(bind))
        fun shown(): Pair<Int, CharSequence?> { // the panel opens, is read, and closes
            tile.onStartListening()
            shadowOf(Looper.getMainLooper()).idle()
            return (tileService.qsTile.state to tileService.qsTile.contentDescription).also { tile.onStopListening() }
        }
        assertEquals(Tile.STATE_INACTIVE to "VPN отключён", shown())
        // A tap while the VPN is off asks System UI to open MainActivity and starts no service.
        tile.onClick(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(opened.single()).savedIntent.component!!.className)
        assertNull(shadowOf(app).nextStartedService)
        val service = start()
        assertEquals(Tile.STATE_ACTIVE to "VPN включён", shown())
        // A tap while the VPN is on sends STOP with by_user set and opens nothing more.
        tile.onClick(null)
        shadowOf(Looper.getMainLooper()).idle()
        val stop = shadowOf(app).nextStartedService
        assertEquals(DrateriaVpnService::class.java.name, stop.component!!.className)
        assertEquals("com.drateria.STOP", stop.action)
        assertTrue(stop.getBooleanExtra("by_user", false))
        assertEquals(1, opened.size)
        // That same intent stops the service, so the test ends with the service destroyed.
        stop(service, stop)
    }

    @Test fun widgetFollowsTheServiceRefreshes() {
        // Creates a widget for the app's provider and layout in the shadow manager. getViewFor
        // returns its current views, which the provider's updates change.
        val widget = shadowOf(AppWidgetManager.getInstance(app)).run { getViewFor(createWidget(DrateriaAppWidgetProvider::class.java, R.layout.widget_drateria)) }
        fun status() = widget.findViewById<TextView>(R.id.widget_status)!!.text.toString()
        fun dot() = shadowOf(widget.findViewById<ImageView>(R.id.widget_dot)!!.drawable).createdFromResId
        assertEquals("VPN остановлен", status())
        val service = start()
        // The widget changes some time after the running state does, so its text is polled.
        waitFor { status() == "VPN включён · xray" }
        assertEquals(R.drawable.ic_tile_connected, dot())
        stop(service)
        waitFor { status() == "VPN остановлен" }
        assertEquals(R.drawable.ic_tile_disconnected, dot())
    }

    @Test fun keepaliveCheckMapsStatusesAndSendsHeaders() {
        // The handler reads reply on each request, so the test can change the answer between
        // checks.
        var reply = 200 to ""
        val sent = mutableListOf<Headers>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/me") { ex ->
            sent += ex.requestHeaders
            val body = reply.second.toByteArray()
            // A length of -1 makes HttpServer send no body for an empty reply.
            ex.sendResponseHeaders(reply.first, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            SessionKeepalive.start(app)
            val prefs = app.getSharedPreferences("drateria_session_keepalive", 0)
            shadowOf(Looper.getMainLooper()).idle()
            prefs.edit().remove("due_ms").commit()
            // The minute loop, not the hourly check, stores a due time again a minute later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            assertTrue(prefs.getLong("due_ms", 0) > 0)
            // Runs one check on this thread against the local server with the token tok, so its
            // effects can be asserted right afterwards.
            val check = { LateEngineCloseTask(app, arrayListOf("http://127.0.0.1:${server.address.port}"), "tok", prefs, 3).run() }
            DrateriaVpnService.isRunning = true
            check()
            assertTrue(prefs.getLong("last_ok_ms", 0) > 0)
            assertEquals("Bearer tok", sent[0].getFirst("Authorization"))
            // Every header that buildHeaders produces must reach the server, and the device id and
            // app version are also checked by value.
            for (name in SessionKeepalive.buildHeaders(app).keys) assertNotNull(name, sent[0].getFirst(name))
            assertEquals(DeviceIdentity.deviceId(), sent[0].getFirst("X-Device-Id"))
            assertEquals("1.0+1", sent[0].getFirst("X-App-Version"))
            // Cleared so that last_ok_ms starts at 0 for the failing replies.
            prefs.edit().clear().commit()
            // A server error and a step-up 401 neither record a success nor send a stop.
            for (r in listOf(500 to "", 401 to """{"error":"stepup_required"}""")) {
                reply = r
                check()
            }
            assertEquals(0L, prefs.getLong("last_ok_ms", 0))
            assertNull(shadowOf(app).nextStartedService)
            // A revoked session does send STOP to the service and clears the in-flight flag that
            // was set just before.
            reply = 401 to """{"error":"session_revoked"}"""
            SessionKeepalive.checkInFlight = true
            check()
            assertEquals("com.drateria.STOP", shadowOf(app).nextStartedService.action)
            assertFalse(SessionKeepalive.checkInFlight)
        } finally {
            // Stops the keepalive and clears the running flag even if an assertion failed, because
            // both are static and would carry into later tests.
            SessionKeepalive.stop(null, false)
            DrateriaVpnService.isRunning = false
            server.stop(0)
        }
    }
}
