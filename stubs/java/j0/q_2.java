// Stand-in for the RTSP load info: its media period d and transport c.
package j0;

public final class q_2 {
    public s_2 d;
    public String c;
}
