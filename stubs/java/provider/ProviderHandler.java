// Stand-in for the firebase-components Deferred.DeferredHandler: told once a provider is there.
package provider;

public interface ProviderHandler {
    void handle(Provider provider);
}
