// Stand-in for the firebase-components Deferred, for its DeferredHandler: told once a provider is
// there.
package com.google.firebase.inject;

public interface Deferred {
    interface DeferredHandler {
        void handle(Provider provider);
    }
}
