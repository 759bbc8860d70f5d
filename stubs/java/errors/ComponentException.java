// Stand-in for the firebase-components DependencyException: an unchecked component error.
package errors;

public class ComponentException extends RuntimeException {
    public ComponentException(String message) {
        super(message);
    }
}
