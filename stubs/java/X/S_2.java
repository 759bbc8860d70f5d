// Stand-in for the player's audio-format listener: c is the analytics collector it reports to.
package X;

public final class S_2 {
    public Y.e_2 c;
}
