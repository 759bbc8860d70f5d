/*
 * Drives MainActivity's method channel through the Flutter engine's binary messenger inside
 * Robolectric, and checks both each handler's reply and what it leaves behind: a started service,
 * a stored preference or a started activity. send posts a MethodCall and returns a one-slot array
 * that the Result callback fills. call then pumps the main looper through waitFor until that slot
 * is set. runStartedService plays Android's part: it takes the next intent the activity started
 * and runs DrateriaVpnService's onStartCommand with it, so the static running flag can change.
 */
package com.drateria.drateria

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import app.vpn.NetworkUtils
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ActivityChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built from the launcher intent and taken through setup, so the activity has a Flutter engine
     * whose messenger every channel call goes through.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    // Sends as the Dart side does; the reply ("ok <value>" or "error <code>") lands in the array.
    private fun send(method: String, args: Map<String, Any?>?): Array<String?> {
        val reply = arrayOfNulls<String>(1)
        // The reply is set on the main looper, so the slot stays null until something idles the
        // looper. send itself never waits, and startWaitsForVpnConsent relies on that to read the
        // reply only after the consent result is delivered.
        activity.flutterEngine.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply[0] = "ok $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply[0] = "error $errorCode" }
            override fun notImplemented() { reply[0] = "none" }
        })
        return reply
    }

    /**
     * waitFor returns without asserting after its 15 s limit, so a missing reply shows up here as
     * a NullPointerException from !!.
     */
    private fun call(method: String, args: Map<String, Any?>? = null): String =
        send(method, args).also { r -> waitFor { r[0] != null } }[0]!!

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Idling the main looper delivers posted replies, and the 5 ms sleep gives background
        // threads such as the engine start time to make progress between rounds.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    private fun runStartedService(): Intent {
        val intent = shadowOf(activity).nextStartedService
        // onStartCommand runs with flags 0 and start id 1, and the intent is returned so the test
        // can read the extras the activity put on it.
        Robolectric.buildService(DrateriaVpnService::class.java, intent).create().startCommand(0, 1)
        return intent
    }

    @Test
    fun startRunsTheChosenEngineAndStopEndsIt() {
        // With a null prepare result, start skips the consent activity and queues the service
        // intent at once.
        ShadowVpnService.setPrepareResult(null) // consent given before
        val config = """{"inbounds":[{"type":"tun","address":["172.19.0.1/30"],"auto_route":true}]}"""
        assertEquals("ok null", call("start", mapOf("config" to config, "engine" to "sing-box")))
        assertEquals("sing-box", runStartedService().getStringExtra("engine"))
        waitFor { DrateriaVpnService.isRunning }
        // The status map arrives as Kotlin's map toString, so only its leading fields are
        // compared, and the message argument shows the whole reply on failure.
        assertTrue(call("status"), call("status").startsWith("ok {isRunning=true, activeEngine=sing-box,"))
        assertEquals("ok null", call("stop"))
        assertTrue(runStartedService().getBooleanExtra("by_user", false))
        waitFor { !DrateriaVpnService.isRunning }
        assertTrue(call("status"), call("status").startsWith("ok {isRunning=false, activeEngine=,"))
    }

    @Test
    fun startWaitsForVpnConsent() {
        // A non-null prepare intent means consent is still needed, so start opens that intent for
        // a result instead of starting the service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        val args = mapOf("config" to "{}", "engine" to "sing-box")
        // The request is refused first, then granted. Each round must queue no service until the
        // result comes back, and only the granted round answers ok.
        for (granted in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            val reply = send("start", args)
            assertEquals(null, shadowOf(activity).nextStartedService)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, granted, null)
            assertEquals(if (granted == Activity.RESULT_OK) "ok null" else "error vpn_denied", reply[0])
        }
        // Only the granted round started a service, so exactly one intent is queued and the queue
        // is empty afterwards.
        assertEquals("sing-box", shadowOf(activity).nextStartedService.getStringExtra("engine"))
        assertEquals(null, shadowOf(activity).nextStartedService)
    }

    @Test
    fun handlersAnswerForRealInput() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.notes"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.notes"; name = "Notes" }
        })
        assertTrue(call("installedApps").contains("package=org.example.notes"))
        File(app.filesDir, "data").mkdirs()
        File(app.filesDir, "data/sing-box.log").writeText("x".repeat(70_000) + "last line")
        val tail = call("logTail")
        // 70,009 characters are written and only the last 64 KiB come back, so the reply is "ok "
        // plus 65,536 characters ending in the final line.
        assertTrue(tail.endsWith("last line") && tail.length == "ok ".length + 64 * 1024)
        File(app.filesDir, "xray").mkdirs()
        File(app.filesDir, "xray/geoip.dat").writeBytes(ByteArray(5))
        assertEquals("ok geoip.dat (5 B)", call("xrayAssets"))
        assertTrue(call("connectivity").matches(Regex("ok \\[.* idx=.*caps=.*]")))
        // Port 0 takes a free loopback port with a backlog of 1, and the probe only has to answer
        // with digits.
        ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { server ->
            assertTrue(call("probe", mapOf("host" to "127.0.0.1", "port" to server.localPort)).matches(Regex("ok \\d+")))
        }
    }

    @Test
    fun settingsAndDiagnosticsReachTheirStores() {
        assertEquals("ok null", call("setHosts", mapOf("hosts" to listOf("https://a.example", "https://b.example"))))
        assertEquals("https://a.example\nhttps://b.example", app.getSharedPreferences("drateria_session_keepalive", Context.MODE_PRIVATE).getString("hosts", null))
        assertEquals("ok null", call("setKillSwitch", mapOf("enabled" to true)))
        assertTrue(app.getSharedPreferences("drateria_vpn_prefs", Context.MODE_PRIVATE).getBoolean("kill_switch", false))
        // commit writes synchronously, so the record is in place before deathRecord reads it.
        app.getSharedPreferences("drateria_vpn_state", Context.MODE_PRIVATE).edit().putString("death_code", "process_gone").putLong("death_at", 7L).commit()
        assertEquals("ok {death_code=process_gone, death_detail=null, death_at=7}", call("deathRecord"))
        // The second read answers null: the record is handed out once and is gone after that.
        assertEquals("ok null", call("deathRecord"))
        NetworkUtils.logEvent("monitor start: test")
        assertTrue(call("interfaceEvents").contains("monitor start: test"))
        assertEquals("ok null", call("openApp", mapOf("package" to app.packageName, "key" to "k", "token" to "t")))
        assertEquals("t", shadowOf(activity).nextStartedActivity.getStringExtra("k"))
        assertEquals("ok null", call("openUri", mapOf("uri" to "https://example.org/x")))
        assertEquals(Uri.parse("https://example.org/x"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun missingOrEmptyArgumentsGetTheErrorReply() {
        // Each pair lacks or empties an argument its handler needs, and every one must answer
        // bad_args.
        for ((method, args) in listOf("start" to mapOf("engine" to "xray"), "start" to mapOf("config" to "{}", "engine" to ""),
                "setKillSwitch" to null, "setHosts" to mapOf("hosts" to null), "openApp" to mapOf("package" to ""),
                "openUri" to null, "probe" to mapOf("host" to "127.0.0.1"))) {
            assertEquals(method, "error bad_args", call(method, args))
        }
        // No sing-box.log was written in this test, so logTail fails instead of answering with an
        // empty tail.
        assertEquals("error failed", call("logTail"))
        // None of the rejected calls, the start calls included, queued a service intent.
        assertEquals(null, shadowOf(activity).nextStartedService)
    }
}
