// Stand-in for the firebase-components Provider: supplies a value on get().
package com.google.firebase.inject;

public interface Provider {
    Object get();
}
