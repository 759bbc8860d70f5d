// Stand-in for a shrinker-merged handler class of firebase-components; the kind used here
// (DeferredSupplier's starting waiters) does nothing.
package callbacks;

import provider.Provider;
import provider.ProviderHandler;

public final class IndexedHandler implements ProviderHandler {
    public IndexedHandler(int kind) {
    }

    @Override
    public void handle(Provider provider) {
    }
}
