// Stand-in for a shrinker-merged handler class of firebase-components; the kind used here
// (DeferredSupplier's starting waiters) does nothing.
package callbacks;

import com.google.firebase.inject.Provider;
import com.google.firebase.inject.Deferred.DeferredHandler;

public final class IndexedHandler implements DeferredHandler {
    public IndexedHandler(int kind) {
    }

    @Override
    public void handle(Provider provider) {
    }
}
