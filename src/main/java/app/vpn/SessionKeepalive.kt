/*
 * Keeps a stored due time for a session check and asks a session endpoint, across a list of base
 * URLs, whether the session is still open. start sets context and active, then posts a main-looper
 * Runnable that re-reads or creates the due time every minute and the hourly KeepaliveTask. stop
 * cancels both, can clear the stored due time, and drops the context. checkSession tries each
 * base in turn, sends a bearer token plus the buildHeaders headers, and maps the first status it
 * gets through toSessionResult.
 */
package app.vpn

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Handler
import app.device.DeviceIdentity
import com.drateria.drateria.DrateriaVpnService
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.LinkedHashMap
import org.json.JSONObject
import org.json.JSONTokener

object SessionKeepalive {
    /**
     * Created on first use and bound to the main looper, so task always runs on the main thread.
     */
    @JvmField val handlerHolder: Lazy<Handler> = lazy { ServiceFactory(0).invoke() as Handler }
    private val handler: Handler by handlerHolder
    @JvmField var context: Context? = null

    /**
     * Volatile so that a write from another thread is seen by task on the main thread.
     */
    @Volatile var active = false

    /** Set by KeepaliveTask while its session check runs; the check clears it when it ends. */
    @JvmField @Volatile var checkInFlight = false

    private const val PREFS_NAME = "drateria_session_keepalive"
    private const val KEY_DUE_MS = "due_ms"

    private const val PING_PATH = "/api/me"

    private const val BASE_INTERVAL_MS = 12L * 60L * 60L * 1000L
    private const val TIMEOUT_MS = 12_000

    private val task = object : Runnable {
        override fun run() {
            // Either check returns without reposting, so clearing active or context ends the loop.
            if (!active) return
            val ctx = context ?: return
            val sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            scheduleDueTime(sp)
            // Reposts every 60 seconds; once a due time is stored, these runs leave it unchanged.
            handler.postDelayed(this, 60_000L)
        }
    }

    fun start(ctx: Context) {
        context = ctx
        active = true
        // Only this object posts on its handler, so this drops an earlier loop and check.
        handler.removeCallbacksAndMessages(null)
        handler.post(task)
        handler.post(KeepaliveTask())
    }

    fun stop(service: DrateriaVpnService?, wipe: Boolean) {
        active = false
        handler.removeCallbacksAndMessages(null)
        if (wipe) {
            // The service is preferred, so the value can still be cleared after context was
            // nulled.
            val c: Context? = service ?: context
            c?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.edit()?.remove(KEY_DUE_MS)?.apply()
        }
        context = null
    }

    /** Returns the stored due time, or stores a new one: now + interval + random jitter up to one interval. */
    @JvmStatic fun scheduleDueTime(sp: SharedPreferences): Long {
        // A missing key reads as 0, and 0 means no due time yet.
        val stored = sp.getLong(KEY_DUE_MS, 0L)
        val now = System.currentTimeMillis()
        val random = SecureRandom().nextDouble()
        val due = if (stored > 0L) {
            stored
        } else {
            // Example: random 0.25 gives a jitter of 3 hours, so due is now plus 15 hours; new due
            // times fall 12 to 24 hours ahead.
            val jitter = (BASE_INTERVAL_MS * random.coerceIn(0.0, 1.0)).toLong()
            jitter + BASE_INTERVAL_MS + now
        }
        if (due != stored) {
            sp.edit().putLong(KEY_DUE_MS, due).apply()
        }
        return due
    }

    fun buildHeaders(ctx: Context): LinkedHashMap<String, String> {
        val headers = LinkedHashMap<String, String>()
        headers["X-Platform"] = "android"
        try {
            val info: PackageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // longVersionCode exists from API 28; older releases use the int versionCode.
            val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
            headers["X-App-Version"] = "${info.versionName}+$code"
        } catch (_: Throwable) {
        }
        headers["X-OS-Version"] = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
        headers["X-Device-Model"] = "${Build.MANUFACTURER} ${Build.MODEL}"
        headers["X-Device-Kind"] = when {
            // Leanback is checked first, so a TV with a wide screen is still reported as tv.
            ctx.packageManager.hasSystemFeature("android.software.leanback") -> "tv"
            ctx.resources.configuration.smallestScreenWidthDp >= 600 -> "tablet"
            else -> "phone"
        }
        // Signed device headers: id, timestamp, random nonce and signature over them and the path.
        val deviceId = DeviceIdentity.deviceId()
        if (deviceId != null) {
            val timestamp = System.currentTimeMillis() / 1000
            val nonceBytes = ByteArray(8)
            SecureRandom().nextBytes(nonceBytes)
            // Eight random bytes become a 16-character lowercase hex nonce.
            val nonce = nonceBytes.joinToString("") { "%02x".format(it) }
            // All four signed headers are added together, and only when sign returns a value.
            val signature = DeviceIdentity.sign("$deviceId\n$timestamp\n$nonce\n$PING_PATH")
            if (signature != null) {
                headers["X-Device-Id"] = deviceId
                headers["X-Device-Ts"] = timestamp.toString()
                headers["X-Device-Nonce"] = nonce
                headers["X-Device-Sig"] = signature
            }
        }
        // Fall back to the device id stored by the Flutter side.
        if (!headers.containsKey("X-Device-Id")) {
            // A fallback id is sent without timestamp, nonce or signature.
            val storedId = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.device_id_v1", null)
            if (storedId != null) {
                headers["X-Device-Id"] = storedId
            }
        }
        return headers
    }

    fun toSessionResult(status: Int, body: String?): SessionResult {
        if (status == 200) {
            return SessionResult.OK
        }
        // Only a 401 with a body can yield SESSION_CLOSED; every other non-200 status is OTHER.
        if (status == 401 && body != null) {
            return try {
                val parsed = JSONTokener(body).nextValue()
                if (parsed !is JSONObject) {
                    return SessionResult.OTHER
                }
                val error = parsed.optString("error", "")
                // A missing or empty error, stepup_required, a non-object body or a parse failure
                // all give OTHER.
                if (error.isNotEmpty() && error != "stepup_required") {
                    SessionResult.SESSION_CLOSED
                } else {
                    SessionResult.OTHER
                }
            } catch (_: Throwable) {
                SessionResult.OTHER
            }
        }
        return SessionResult.OTHER
    }

    fun checkSession(ctx: Context, bases: ArrayList<String>, token: String): SessionResult? {
        for (base in bases) {
            val conn = runCatching {
                URL("$base$PING_PATH").openConnection() as HttpURLConnection
            }.getOrNull() ?: continue
            try {
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                // Redirects are not followed, so a 3xx status reaches toSessionResult and becomes
                // OTHER.
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Authorization", "Bearer $token")
                for ((name, value) in buildHeaders(ctx)) {
                    conn.setRequestProperty(name, value)
                }
                // An I/O failure moves on to the next base; the finally block still disconnects.
                val status = try { conn.responseCode } catch (_: IOException) { continue }
                val body = if (status == 401) {
                    runCatching { conn.errorStream }.getOrNull()?.let { readBody(it) }
                } else null
                return toSessionResult(status, body)
            } finally {
                conn.disconnect()
            }
        }
        // Null means that no base returned a status.
        return null
    }

    private fun readBody(stream: InputStream): String? = runCatching {
        stream.bufferedReader().use { reader ->
            val sb = StringBuilder()
            val buf = CharArray(8192)
            var n = reader.read(buf)
            while (n >= 0) {
                sb.appendRange(buf, 0, n)
                n = reader.read(buf)
            }
            // The whole stream is read, but at most 4096 characters are kept; a read failure gives
            // null.
            sb.toString().take(4096)
        }
    }.getOrNull()
}
