// Stand-in for the firebase-components Event: a payload of a declared type, named in messages.
package com.google.firebase.events;

public final class Event {
    private final Class<?> type;
    private final Object payload;

    public Event(Class<?> type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<?> getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Event{" + type.getName() + ": " + payload + "}";
    }
}
