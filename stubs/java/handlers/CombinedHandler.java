// Stand-in for the firebase-components handler chain: hands the provider to the earlier waiters,
// then to the new one.
package handlers;

import com.google.firebase.inject.Provider;
import com.google.firebase.inject.Deferred.DeferredHandler;

public final class CombinedHandler implements DeferredHandler {
    private final DeferredHandler previous;
    private final DeferredHandler next;

    public CombinedHandler(int kind, DeferredHandler previous, DeferredHandler next) {
        this.previous = previous;
        this.next = next;
    }

    @Override
    public void handle(Provider provider) {
        previous.handle(provider);
        next.handle(provider);
    }
}
