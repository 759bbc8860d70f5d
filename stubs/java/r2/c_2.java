// Stand-in for Guava's character matcher used as a splitter's trimmer; n matches nothing.
package r2;

public final class c_2 {
    public static final Object n = new c_2("");
    private final String chars;

    public c_2(String chars) {
        this.chars = chars;
    }

    public boolean a(char c) {
        return chars.indexOf(c) >= 0;
    }
}
