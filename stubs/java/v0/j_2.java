// Stand-in for the media library's timestamp seeker: Q() resets it, l() searches input for targetTimeUs.
package v0;

public interface j_2 {
    void Q();

    i_2 l(p_2 input, long targetTimeUs);
}
