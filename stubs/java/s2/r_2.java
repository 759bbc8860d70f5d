// Stand-in for Guava's entry null check (c) and last-element lookup (j).
package s2;

import java.util.Iterator;

public final class r_2 {
    public static void c(Object key, Object value) {
        if (key == null) {
            throw new NullPointerException("null key in entry: null=" + value);
        }
        if (value == null) {
            throw new NullPointerException("null value in entry: " + key + "=null");
        }
    }

    public static Object j(Object iterable) {
        // An empty iterable throws NoSuchElementException.
        Iterator<?> it = ((Iterable<?>) iterable).iterator();
        Object last = it.next();
        while (it.hasNext()) {
            last = it.next();
        }
        return last;
    }
}
