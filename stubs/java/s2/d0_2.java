// Stand-in for Guava's immutable set (a map's key set); q_3() is its iterator.
package s2;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public final class d0_2 extends AbstractSet<Object> {
    private final Set<Object> items;

    public d0_2(Set<Object> items) {
        this.items = items;
    }

    @Override
    public Iterator<Object> iterator() {
        return q_3();
    }

    @Override
    public int size() {
        return items.size();
    }

    public G_2 q_3() {
        return new G_2(items.iterator());
    }
}
