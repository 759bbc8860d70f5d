// Stand-in for the firebase-components Provider: supplies a value on get().
package provider;

public interface Provider {
    Object get();
}
