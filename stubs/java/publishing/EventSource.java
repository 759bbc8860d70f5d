// Stand-in for the firebase-components event type that GuardedEventPublisher checks for; only its
// class is used.
package publishing;

public final class EventSource {
    private EventSource() {
    }
}
