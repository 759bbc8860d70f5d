// Stand-in for a shrinker-merged provider class of firebase-components; the kind used here
// (DeferredSupplier's UNRESOLVED sentinel) supplies nothing.
package app.concurrent;

import com.google.firebase.inject.Provider;

public final class IndexedProvider implements Provider {
    public IndexedProvider(int kind) {
    }

    @Override
    public Object get() {
        return null;
    }
}
