// Stand-in for Guava's immutable list builder: collects items, f() builds the list.
package s2;

import java.util.ArrayList;

public final class F_2 extends ArrayList<Object> {
    public a0_2 f() {
        return new a0_2(this);
    }
}
