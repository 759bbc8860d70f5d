// Stand-in for Guava's immutable list copy: t() copies a list.
package s2;

import java.util.Collection;

public final class I extends a0_2 {
    private I(Collection<?> items) {
        super(items);
    }

    public static I t(a0_2 items) {
        return new I(items);
    }
}
