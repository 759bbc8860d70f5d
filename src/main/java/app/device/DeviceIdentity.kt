package app.device

import android.util.Base64
import app.vpn.SessionKeepalive
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * The device's own EC key pair, made once and kept in the app's private files. deviceId is taken
 * from the public key; sign gives a base64 SHA256withECDSA signature. Both are null while no
 * context is known (the keepalive sets it) or the key cannot be read or made.
 */
object DeviceIdentity {
    private const val KEY_FILE = "device_key"
    @Volatile private var keyPair: KeyPair? = null

    // The first 16 bytes of the public key's SHA-256, as 32 lowercase hex characters.
    fun deviceId(): String? = key()?.let { kp ->
        MessageDigest.getInstance("SHA-256").digest(kp.public.encoded).take(16).joinToString("") { "%02x".format(it) }
    }

    fun sign(message: String): String? = key()?.let { kp ->
        runCatching {
            val s = Signature.getInstance("SHA256withECDSA")
            s.initSign(kp.private)
            s.update(message.toByteArray())
            Base64.encodeToString(s.sign(), Base64.NO_WRAP)
        }.getOrNull()
    }

    @Synchronized private fun key(): KeyPair? {
        keyPair?.let { return it }
        val dir = SessionKeepalive.context?.filesDir ?: return null
        return runCatching {
            // Two base64 lines: the PKCS#8 private key, then the X.509 public key.
            val file = File(dir, KEY_FILE)
            val kp = if (file.exists()) {
                val (priv, pub) = file.readText().lines().map { Base64.decode(it, Base64.NO_WRAP) }
                val kf = KeyFactory.getInstance("EC")
                KeyPair(kf.generatePublic(X509EncodedKeySpec(pub)), kf.generatePrivate(PKCS8EncodedKeySpec(priv)))
            } else {
                KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().also {
                    file.writeText(Base64.encodeToString(it.private.encoded, Base64.NO_WRAP) + "\n" +
                        Base64.encodeToString(it.public.encoded, Base64.NO_WRAP))
                }
            }
            kp.also { keyPair = it }
        }.getOrNull()
    }
}
