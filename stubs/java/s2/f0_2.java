// Stand-in for Guava's immutable map: pairs kept in insertion order; b() builds it from flat key/value slots.
package s2;

import app.vpn.RtspSession;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class f0_2 extends AbstractMap<Object, Object> {
    private final Map<Object, Object> pairs = new LinkedHashMap<>();

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return Collections.unmodifiableMap(pairs).entrySet();
    }

    @Override
    public d0_2 keySet() {
        return new d0_2(pairs.keySet());
    }

    public static f0_2 b(int size, Object[] keysAndValues, RtspSession builder) {
        f0_2 map = new f0_2();
        for (int i = 0; i < size; i++) {
            Object key = keysAndValues[i * 2];
            Object value = keysAndValues[(i * 2) + 1];
            Object previous = map.pairs.put(key, value);
            if (previous != null) {
                // A duplicate key is recorded in the builder, which decides whether to throw;
                // the later value stays.
                K_2 duplicate = new K_2(key, previous, value);
                if (builder == null) {
                    throw duplicate.a();
                }
                builder.source = duplicate;
            }
        }
        return map;
    }
}
