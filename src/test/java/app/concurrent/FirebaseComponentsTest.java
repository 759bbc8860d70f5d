/*
 * Robolectric tests for several helpers: MultiTaskRunnable selected by a kind number and settling
 * a TaskCompletionSource, DeferredSupplier handing a value to subscribers, LazyUnmodifiableSet
 * resolving once and being read across threads, and GuardedEventPublisher filtering events by
 * type. FirebaseApp instances are put straight into the static registry under its lock, so the
 * task under test finds them by name.
 */
package app.concurrent;

import static org.junit.Assert.*;

import android.content.Intent;

import app.vpn.MultiTaskRunnable;
import com.google.firebase.components.DependencyException;
import com.google.firebase.events.Event;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.FirebaseApp;
import com.google.android.gms.tasks.TaskCompletionSource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseComponentsTest {
    /**
     * Runs the task on the calling thread, then returns the source's exception if it has one, else
     * its result. The task must therefore settle the source before run() returns.
     */
    static Object run(Object first, Object second, Object third, int kind, TaskCompletionSource s) {
        new MultiTaskRunnable(first, second, third, kind).run();
        return s.getTask().getException() != null ? s.getTask().getException() : s.getTask().getResult();
    }

    @Test
    public void crashlyticsCollectionFlagIsSetAndRead() {
        FirebaseApp app = new FirebaseApp("[DEFAULT]", null);
        FirebaseApp other = new FirebaseApp("other", null);
        synchronized (FirebaseApp.LOCK) {
            // A default and a non-default app are both registered so that kind 8 can be compared
            // across them.
            FirebaseApp.INSTANCES.put(app.getName(), app);
            FirebaseApp.INSTANCES.put(other.getName(), other);
        }
        Q4.b_2 plugin = new Q4.b_2();
        TaskCompletionSource s = new TaskCompletionSource();
        // Kind 9 with {"enabled": false} answers with the flag it just set. Kind 8 answers the
        // flag for "[DEFAULT]" but an empty map for "other".
        assertEquals(Map.of("isCrashlyticsCollectionEnabled", false), run(plugin, Map.of("enabled", false), s, 9, s));
        s = new TaskCompletionSource();
        assertEquals(Map.of("isCrashlyticsCollectionEnabled", false), run(plugin, s, app, 8, s));
        s = new TaskCompletionSource();
        assertEquals(Map.of(), run(plugin, s, other, 8, s));
        s = new TaskCompletionSource();
        // A map without "enabled" settles the source with a NullPointerException instead of
        // throwing out of run().
        assertTrue(run(plugin, new HashMap<>(), s, 9, s) instanceof NullPointerException);
        // Clears the collection override, so later tests do not inherit the value set here.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(null);
    }

    @Test
    public void messagingIntentCompletesSourceEvenWhenHandlerThrows() {
        List<Intent> seen = new ArrayList<>();
        // The handler records the intent it got and then throws.
        w3.g_2 messaging = i -> {
            seen.add(i);
            throw new IllegalStateException();
        };
        Intent intent = new Intent("x");
        TaskCompletionSource s = new TaskCompletionSource();
        // The handler's exception escapes run(), yet the next line requires the source to be
        // complete anyway.
        assertThrows(IllegalStateException.class, () -> run(messaging, intent, s, 13, s));
        assertTrue(s.getTask().isComplete());
        assertEquals(List.of(intent), seen);
    }

    @Test
    public void deferredSupplierHandsLateValueToEveryWaiterAndEarlyOneAtOnce() {
        Provider value = () -> "v";
        List<Object> got = new ArrayList<>();
        // An already-resolved supplier calls the subscriber at once, on this thread.
        new DeferredSupplier(DeferredSupplier.DEFAULT_WAITERS, value).subscribe(p -> got.add(p.get()));
        assertEquals(List.of("v"), got);
        // With UNRESOLVED the two subscribers are queued, so nothing is added yet.
        DeferredSupplier late = new DeferredSupplier(DeferredSupplier.DEFAULT_WAITERS, DeferredSupplier.UNRESOLVED);
        late.subscribe(p -> got.add("a" + p.get()));
        late.subscribe(p -> got.add("b" + p.get()));
        assertEquals(1, got.size());
        // The value is set before the waiters are handled, so late.get() agrees with what the
        // waiters received. Both waiters run in subscription order: "av", then "bv".
        late.value = value; // as the component runtime does
        late.waiters.handle(value);
        assertEquals(List.of("v", "av", "bv"), got);
        assertEquals("v", late.get());
    }

    @Test
    public void lazySetResolvesOnceAndIsReadOnly() {
        AtomicInteger calls = new AtomicInteger();
        LazyUnmodifiableSet lazy = new LazyUnmodifiableSet();
        // Two suppliers, one of which counts its calls; the count stays at 1 across two get()
        // calls.
        lazy.pendingSuppliers = Set.of(() -> "a" + calls.incrementAndGet(), () -> "b");
        Set<Object> first = (Set<Object>) lazy.get();
        assertEquals(Set.of("a1", "b"), first);
        assertEquals(first, lazy.get());
        assertEquals(1, calls.get());
        // The resolved set is read-only.
        assertThrows(UnsupportedOperationException.class, () -> first.add("c"));
    }

    @Test
    public void lazySetIsNotSeenBeforeItIsFilled() throws Exception {
        // resolving signals that the first thread is inside the slow supplier, and release holds
        // it there until the second reader has started.
        CountDownLatch resolving = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        LazyUnmodifiableSet lazy = new LazyUnmodifiableSet();
        lazy.pendingSuppliers = Set.of(() -> {
            resolving.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return "slow";
        }, () -> "fast");
        Thread first = new Thread(lazy::get);
        first.start();
        resolving.await();
        AtomicInteger seenSize = new AtomicInteger(-1);
        Thread second = new Thread(() -> seenSize.set(((Set<?>) lazy.get()).size()));
        second.start();
        // Gives the second reader up to 300 ms while the set is only half filled. A size below 2
        // would mean it saw the set before both suppliers ran.
        second.join(300);
        release.countDown();
        first.join();
        second.join();
        assertEquals(2, seenSize.get());
    }

    @Test
    public void guardedPublisherPassesOnlyDeclaredEventTypes() {
        List<Event> seen = new ArrayList<>();
        Event declared = new Event(String.class, "e");
        Event undeclared = new Event(Integer.class, 1);
        // Only String is declared, and accepted events go to seen.
        GuardedEventPublisher publisher = new GuardedEventPublisher(Set.of(String.class), seen::add);
        // An undeclared type throws DependencyException, and nothing reaches the sink.
        assertThrows(DependencyException.class, () -> publisher.publish(undeclared));
        assertTrue(seen.isEmpty());
        publisher.publish(declared);
        assertEquals(List.of(declared), seen);
    }
}
