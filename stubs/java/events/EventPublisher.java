// Stand-in for the firebase-components Publisher: publishes one event.
package events;

public interface EventPublisher {
    void publish(Event event);
}
