// Stand-in for the firebase-components handler chain: hands the provider to the earlier waiters,
// then to the new one.
package handlers;

import provider.Provider;
import provider.ProviderHandler;

public final class CombinedHandler implements ProviderHandler {
    private final ProviderHandler previous;
    private final ProviderHandler next;

    public CombinedHandler(int kind, ProviderHandler previous, ProviderHandler next) {
        this.previous = previous;
        this.next = next;
    }

    @Override
    public void handle(Provider provider) {
        previous.handle(provider);
        next.handle(provider);
    }
}
