// Stand-in for the player's component listener: a is its player.
package X;

public final class x_2 {
    public C_2 a;
}
