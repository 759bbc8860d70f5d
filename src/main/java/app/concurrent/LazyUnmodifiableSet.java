/*
 * Turns a set of providers into one set of their values on the first get, using double-checked
 * locking on the volatile resolvedSet so the providers are asked only once.
 */
package app.concurrent;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.firebase.inject.Provider;

public final class LazyUnmodifiableSet implements Provider {
    public volatile Set<Provider> pendingSuppliers;
    public volatile Set<Object> resolvedSet;

    @Override
    public final Object get() {
        Set<Object> set = this.resolvedSet;
        if (set == null) {
            synchronized (this) {
                set = this.resolvedSet;
                if (set == null) {
                    set = Collections.newSetFromMap(new ConcurrentHashMap<>());
                    Iterator<Provider> it = this.pendingSuppliers.iterator();
                    while (it.hasNext()) {
                        // Equal values collapse to one element, and a null value makes the
                        // ConcurrentHashMap-backed set throw NullPointerException. If any get
                        // throws, resolvedSet stays null and pendingSuppliers is kept, so the next
                        // call builds the set again.
                        set.add(it.next().get());
                    }
                    this.pendingSuppliers = null;
                    // Published only once filled, so a reader without the lock never sees it
                    // partial.
                    this.resolvedSet = set;
                }
            }
        }
        return Collections.unmodifiableSet(set);
    }
}
