/*
 * Wraps a publisher so that only events whose type is in the declared set get through; any other
 * type throws DependencyException before the delegate sees it, so nothing is published for that
 * event.
 */
package app.concurrent;

import java.util.Set;

import com.google.firebase.components.DependencyException;
import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;

public final class GuardedEventPublisher implements Publisher {
    public final Set declaredEvents;
    public final Publisher delegate;

    public GuardedEventPublisher(Set declaredEvents, Publisher delegate) {
        this.declaredEvents = declaredEvents;
        this.delegate = delegate;
    }

    @Override
    public final void publish(Event event) {
        if (!this.declaredEvents.contains(event.getType())) {
            throw new DependencyException("Attempting to publish an undeclared event " + event + ".");
        }
        this.delegate.publish(event);
    }
}
