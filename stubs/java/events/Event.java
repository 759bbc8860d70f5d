// Stand-in for the firebase-components Event: a payload, named in messages.
package events;

public final class Event {
    private final Object payload;

    public Event(Object payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "Event{" + payload + "}";
    }
}
