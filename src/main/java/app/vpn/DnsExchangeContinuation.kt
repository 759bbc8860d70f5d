/*
 * Turns a DnsResolver raw query into a suspending call that reports its result to a libbox
 * ExchangeContext. The shared completed flag lets only the first answer, error or cancel resume
 * the coroutine.
 */
package app.vpn

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import io.nekohasekai.libbox.ExchangeContext
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

internal suspend fun exchangeDns(exchange: ExchangeContext, network: Network, message: ByteArray) {
    suspendCoroutine<Unit> { continuation ->
        // Guards against resuming the continuation twice (answer, error or cancel).
        val completed = AtomicBoolean(false)
        val signal = CancellationSignal()
        // Cancelling the exchange also cancels the pending query and resumes with no answer.
        exchange.onCancel {
            if (completed.compareAndSet(false, true)) {
                signal.cancel()
                continuation.resume(Unit)
            }
        }
        val callback = object : DnsResolver.Callback<ByteArray> {
            override fun onAnswer(answer: ByteArray, rcode: Int) {
                if (!completed.compareAndSet(false, true)) return
                // A nonzero rcode is passed on as an error code, and the call still returns
                // normally.
                if (rcode == 0) {
                    exchange.rawSuccess(answer)
                } else {
                    exchange.errorCode(rcode)
                }
                continuation.resume(Unit)
            }

            override fun onError(error: DnsResolver.DnsException) {
                if (!completed.compareAndSet(false, true)) return
                // Resolver errors are thrown to the caller of exchangeDns.
                continuation.resumeWithException(error)
            }
        }
        // The query is sent once with no retry, and callbacks run on the IO dispatcher's executor.
        DnsResolver.getInstance().rawQuery(
            network, message, DnsResolver.FLAG_NO_RETRY,
            Dispatchers.IO.asExecutor(), signal, callback
        )
    }
}
