// Stand-in for Guava's immutable list.
package s2;

import java.util.AbstractList;
import java.util.Collection;

public class a0_2 extends AbstractList<Object> {
    private final Object[] items;

    public a0_2(Collection<?> items) {
        // Keeps null elements; Guava's ImmutableList rejects them.
        this.items = items.toArray();
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
