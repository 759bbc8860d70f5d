// Stand-in for Guava's unmodifiable iterator.
package s2;

import java.util.Iterator;

public final class G_2 implements Iterator<Object> {
    private final Iterator<Object> items;

    public G_2(Iterator<Object> items) {
        this.items = items;
    }

    @Override
    public boolean hasNext() {
        return items.hasNext();
    }

    @Override
    public Object next() {
        return items.next();
    }
}
