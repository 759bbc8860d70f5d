/*
 * Lookup array indexed by VpnMode ordinal: ordinal 0 maps to 1, ordinal 1 to 2, and any further
 * constants to 0.
 */
package app.vpn;

public abstract class SwitchMapHolder {
    public static final int[] $SwitchMap$app$vpn$VpnMode;

    static {
        int[] mapping = new int[VpnMode.values().length];
        try {
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$VpnMode = mapping;
    }
}
