// Stand-in for the media library's Util constants: an empty byte array and the device description.
package T;

import android.os.Build;

public final class I {
    public static final byte[] b = new byte[0];
    public static final String a_3 = Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.VERSION.SDK_INT;
}
