// Stand-in for the RTP data channel: C() its interleaved-data listener (null if not interleaved), j() its channel number.
package j0;

public interface e_2 {
    I C();

    int j();
}
