/*
 * Bridges a DnsResolver query back to a suspended coroutine: each outcome is first recorded on the
 * ExchangeContext, then the continuation is resumed. The resumed flag is flipped with
 * compareAndSet, so only the first outcome resumes it, because a continuation may be resumed just
 * once; since the caller supplies the flag, any other holder that sets it first also stops the
 * resume here.
 */
package app.vpn;

import android.net.DnsResolver;
import android.system.ErrnoException;

import io.nekohasekai.libbox.ExchangeContext;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class DnsExchangeCallback implements DnsResolver.Callback<byte[]> {
    public final ExchangeContext exchangeContext;
    public final AtomicBoolean resumed;
    public final Continuation<? super Unit> continuation;

    public DnsExchangeCallback(ExchangeContext exchangeContext, AtomicBoolean resumed, Continuation<? super Unit> continuation) {
        this.exchangeContext = exchangeContext;
        this.resumed = resumed;
        this.continuation = continuation;
    }

    @Override
    public final void onAnswer(byte[] answer, int rcode) {
        // Response code 0 hands over the raw answer bytes. Any other code is recorded on its own,
        // and both cases still resume normally.
        if (rcode == 0) {
            this.exchangeContext.rawSuccess(answer);
        } else {
            this.exchangeContext.errorCode(rcode);
        }
        if (this.resumed.compareAndSet(false, true)) {
            this.continuation.resumeWith(Unit.INSTANCE);
        }
    }

    @Override
    public final void onError(DnsResolver.DnsException error) {
        Throwable cause = error.getCause();
        // Errno failures are recorded on the context and resumed as normal completion. Only other
        // errors resume with a failure result.
        if (cause instanceof ErrnoException) {
            // The errno is recorded even when the continuation was already resumed, while a
            // non-errno error records nothing on the context.
            this.exchangeContext.errnoCode(((ErrnoException) cause).errno);
            if (this.resumed.compareAndSet(false, true)) {
                this.continuation.resumeWith(Unit.INSTANCE);
                return;
            }
        } else if (this.resumed.compareAndSet(false, true)) {
            Object failure = ResultKt.createFailure(error);
            this.continuation.resumeWith(failure);
        }
    }
}
