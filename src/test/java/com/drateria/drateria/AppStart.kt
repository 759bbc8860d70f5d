package com.drateria.drateria

import android.app.Activity
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCall
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/**
 * The start: MainActivity from the launcher intent, then the calls of the file named by
 * -Ddrateria.calls (default start/sample-calls.txt), sent as the Dart side sends them. Prints each
 * reply and each change of the service state. Android's part is played here too: the user grants
 * VPN consent (any other activity the app opens is printed), started services get their intents, a
 * service that stopped itself is destroyed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private var service: ServiceController<DrateriaVpnService>? = null
    private lateinit var activity: MainActivity

    private fun state() = "isRunning=${DrateriaVpnService.isRunning} activeEngine=${DrateriaVpnService.activeEngine} " +
        "notification=${DrateriaVpnService.currentNotificationText} lastError=${DrateriaVpnService.lastError}"

    // One round of the host; true if a service was handed an intent.
    private fun host(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        // Started for a result: the VPN consent request, which the user grants; else what the app opened.
        shadowOf(activity).nextStartedActivityForResult?.let {
            if (it.requestCode >= 0) {
                println("(the user grants VPN consent)")
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            } else {
                println("(the app opened ${it.intent.action} ${it.intent.data ?: it.intent.component?.flattenToShortString()})")
            }
        }
        var handed = false
        while (true) {
            val intent = shadowOf(activity).nextStartedService ?: break
            val s = service ?: Robolectric.buildService(DrateriaVpnService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, 1)
            handed = true
        }
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) { service!!.destroy(); service = null }
        Thread.sleep(10)
        return handed
    }

    private fun value(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { value(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { value(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    @Test
    fun start() {
        val name = System.getProperty("drateria.calls") ?: "start/sample-calls.txt"
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        var last = state()
        var ranOnXray = false
        println("state: $last")
        for (line in File(name).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val method = line.substringBefore(' ')
            val args = line.substringAfter(' ', "").trim().takeIf { it.isNotEmpty() }?.let { value(JSONObject(it)) }
            var reply: String? = null
            messenger.send(MainActivity.CHANNEL, MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "ok $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
                override fun notImplemented() { reply = "not implemented" }
            })
            // Bounded: a call that handed the service an intent waits up to 20 s for the state to
            // change; then (or for any other call) until the reply came and 2 s passed quietly.
            val begin = System.currentTimeMillis()
            var quietSince = begin
            var awaitChange = false
            var printed = false
            while (System.currentTimeMillis() - begin < 20_000) {
                awaitChange = host() || awaitChange
                if (reply != null && !printed) { println("$method -> $reply"); printed = true }
                val now = state()
                if (now != last) { println("state: $now"); last = now; awaitChange = false; quietSince = System.currentTimeMillis() }
                ranOnXray = ranOnXray || now.startsWith("isRunning=true activeEngine=xray ")
                if (printed && !awaitChange && System.currentTimeMillis() - quietSince > 2_000) break
            }
            if (reply == null) println("$method -> no reply")
        }
        if (File(name).canonicalFile == File("start/sample-calls.txt").canonicalFile) {
            assertTrue("never running on xray", ranOnXray)
            assertTrue(last, last.startsWith("isRunning=false activeEngine= "))
        }
    }
}
