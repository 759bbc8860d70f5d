// Stand-in for Guava's immutable list multimap: p maps each key to its list of values, in order.
package s2;

import java.util.List;
import java.util.Map;

public final class J_2 {
    public final f0_2 p;

    public J_2(Map<String, List<String>> values) {
        Object[] keysAndValues = new Object[values.size() * 2];
        int i = 0;
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            keysAndValues[i++] = entry.getKey();
            keysAndValues[i++] = new a0_2(entry.getValue());
        }
        p = f0_2.b(values.size(), keysAndValues, null);
    }

    public Object g(String key) {
        // A missing key gives an empty list.
        return p.getOrDefault(key, new a0_2(List.of()));
    }
}
