// Stand-in for the firebase-components DependencyException: an unchecked component error.
package com.google.firebase.components;

public class DependencyException extends RuntimeException {
    public DependencyException(String message) {
        super(message);
    }
}
