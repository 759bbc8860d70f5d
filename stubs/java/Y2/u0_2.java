// Stand-in for Guava's state check.
package Y2;

public final class u0_2 {
    public static void v(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
