// Stand-in for the video sink: b is the player's component listener.
package Z;

public final class p_2 {
    public X.x_2 b;
}
