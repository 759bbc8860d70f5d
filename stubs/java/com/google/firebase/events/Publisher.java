// Stand-in for the firebase-components Publisher: publishes one event.
package com.google.firebase.events;

public interface Publisher {
    void publish(Event event);
}
