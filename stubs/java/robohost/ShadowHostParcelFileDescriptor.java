// Host stand-in (Robolectric shadow, on top of Robolectric's own) for ParcelFileDescriptor.getFd and
// close, which Robolectric does by reflection into java.io, closed to it on JDK 17.
package robohost;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.IOException;
import java.lang.reflect.InaccessibleObjectException;

@Implements(ParcelFileDescriptor.class)
public class ShadowHostParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    @Override
    protected int getFd() {
        int fd = HostFd.fdOf(getFileDescriptor());
        if (fd < 0) throw new IllegalStateException("Already closed");
        return fd;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        try {
            super.close();
        } catch (InaccessibleObjectException e) {
            // The file is closed by then; only the release of Robolectric's own placeholder failed.
        }
    }
}
