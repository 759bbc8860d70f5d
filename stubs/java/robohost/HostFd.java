// Host stand-in for the kernel side of a TUN on the Robolectric host (native part: stubs/native/host_tun.c):
// a datagram socket pair behind two open descriptors, and the number behind a FileDescriptor.
package robohost;

import java.io.FileDescriptor;
import java.io.IOException;

final class HostFd {
    static {
        System.loadLibrary("host_tun");
    }

    private HostFd() {}

    /** The descriptor number, -1 once closed. */
    static native int fdOf(FileDescriptor fd);

    /** Puts the two ends of one socket pair behind a and b. */
    static native void socketPair(FileDescriptor a, FileDescriptor b) throws IOException;
}
