// Stand-in for Guava's collection-capacity helper: the size an array grows to.
package s2;

public final class C_2 {
    public static int e(int oldCapacity, int minCapacity) {
        // Half again plus one, at least minCapacity; an overflow caps at Integer.MAX_VALUE.
        int capacity = Math.max(minCapacity, oldCapacity + (oldCapacity >> 1) + 1);
        return capacity < 0 ? Integer.MAX_VALUE : capacity;
    }
}
