// Stand-in for the RTSP client's playback exception.
package a0;

import Q.H_2;

public final class a_2 extends Exception {
    public a_2(H_2 cause) {
        super(cause);
    }
}
