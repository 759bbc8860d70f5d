// Stand-in for the RTSP media period: client p, H = data comes interleaved, h() counts a finished track setup (g).
package j0;

public final class s_2 {
    public n_2 p;
    public boolean H;
    public int g;

    public void h() {
        g++;
    }
}
