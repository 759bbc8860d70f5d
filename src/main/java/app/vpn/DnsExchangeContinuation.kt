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
        // Answers and errno failures go to the exchange; other resolver errors are thrown to the
        // caller of exchangeDns.
        val callback = DnsExchangeCallback(exchange, completed, continuation)
        // The query is sent once with no retry, and callbacks run on the IO dispatcher's executor.
        DnsResolver.getInstance().rawQuery(
            network, message, DnsResolver.FLAG_NO_RETRY,
            Dispatchers.IO.asExecutor(), signal, callback
        )
    }
}
