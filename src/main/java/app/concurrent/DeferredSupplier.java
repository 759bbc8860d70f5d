/*
 * Holds a provider that may arrive later, with the UNRESOLVED sentinel, compared by identity,
 * marking the not-yet state. subscribe calls a handler at once with the current provider, or while
 * the sentinel remains chains the handler onto waiters under this object's monitor; get forwards
 * to whichever provider is current.
 */
package app.concurrent;

import callbacks.IndexedHandler;
import handlers.CombinedHandler;
import com.google.firebase.inject.Provider;
import com.google.firebase.inject.Deferred.DeferredHandler;

public final class DeferredSupplier implements Provider {
    public static final IndexedHandler DEFAULT_WAITERS = new IndexedHandler(23);
    public static final IndexedProvider UNRESOLVED = new IndexedProvider(1);
    public DeferredHandler waiters;
    public volatile Provider value;

    public DeferredSupplier(IndexedHandler initialWaiters, Provider initialValue) {
        this.waiters = initialWaiters;
        this.value = initialValue;
    }

    public final void subscribe(DeferredHandler handler) {
        Provider current = this.value;
        IndexedProvider unresolved = UNRESOLVED;
        if (current != unresolved) {
            handler.handle(current);
            return;
        }
        Provider resolved = null;
        // Re-reading under the monitor lets a provider that appeared after the unlocked read go
        // straight to the handler instead of being queued. The handler is then called outside the
        // lock.
        synchronized (this) {
            Provider latest = this.value;
            if (latest != unresolved) {
                resolved = latest;
            } else {
                DeferredHandler previous = this.waiters;
                this.waiters = new CombinedHandler(4, previous, handler);
            }
        }
        if (resolved != null) {
            handler.handle(resolved);
        }
    }

    @Override
    public final Object get() {
        return this.value.get();
    }
}
