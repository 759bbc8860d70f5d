// Stand-in for the RTSP media period's loader: o holds the load info (n).
package j0;

public final class f_2 {
    public final Loader o = new Loader();

    public static final class Loader {
        public Object n;
    }
}
