// Stand-in for a shrinker-merged anonymous HashMap (the int picked the merged class; every kind here is a plain map).
package M4;

import java.util.HashMap;

public final class a_2 extends HashMap<String, Object> {
    public a_2(int kind) {
    }
}
