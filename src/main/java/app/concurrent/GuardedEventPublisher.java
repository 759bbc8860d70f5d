package app.concurrent;

import java.util.Set;

import errors.ComponentException;
import events.Event;
import events.EventPublisher;

/**
 * Wraps a publisher. Each publish() first checks the declared set, and only reaches the delegate
 * if that check passes.
 */
public final class GuardedEventPublisher implements EventPublisher {
    public final Set declaredEvents;
    public final EventPublisher delegate;

    public GuardedEventPublisher(Set declaredEvents, EventPublisher delegate) {
        this.declaredEvents = declaredEvents;
        this.delegate = delegate;
    }

    @Override
    public final void publish(Event event) {
        if (!this.declaredEvents.contains(event.getType())) {
            // Throws before delegation, so the delegate never receives a refused event.
            throw new ComponentException("Attempting to publish an undeclared event " + event + ".");
        }
        this.delegate.publish(event);
    }
}
