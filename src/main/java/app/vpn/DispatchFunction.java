/*
 * One Function1 whose behaviour is picked by the kind given at construction; an argument of any
 * other type than the one a case casts to throws ClassCastException.
 */
package app.vpn;

import com.drateria.drateria.DrateriaPlatformInterface;
import com.drateria.drateria.DrateriaVpnService;
import com.drateria.drateria.DrateriaXrayEngine;
import com.drateria.drateria.MainActivity;

import java.io.File;

import kotlin.jvm.functions.Function1;

public final class DispatchFunction implements Function1<Object, Object> {
    public final int kind;

    public DispatchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object o) {
        switch (kind) {
            case 0:
                // Gives two lowercase hex digits, and a negative byte prints unsigned: (byte) 10
                // gives "0a", (byte) -1 gives "ff".
                return String.format("%02x", (Byte) o);
            case 1:
                return DrateriaPlatformInterface.describeSnapIface((SnapshotIface) o);
            case 2:
                return DrateriaVpnService.describeFile((File) o);
            case 3:
                return DrateriaXrayEngine.formatByte((Byte) o);
            case 4:
                return MainActivity.describeFile((File) o);
            case 5:
                return String.format("%02x", (Byte) o);
            default:
                // Any other kind returns a Boolean telling whether the argument is null.
                return o == null;
        }
    }
}
