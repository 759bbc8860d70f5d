// Stand-in for the connectivity plug-in's connectivity holder: m is the ConnectivityManager; a() names a
// network's connection types as the Dart side reads them.
package v4;

import android.net.NetworkCapabilities;

import java.util.ArrayList;

public final class a_2 {
    public Object m;

    public static ArrayList a(NetworkCapabilities caps) {
        ArrayList<String> types = new ArrayList<>();
        if (caps == null) {
            types.add("none");
            return types;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) types.add("wifi");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("mobile");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) types.add("bluetooth");
        if (types.isEmpty()) types.add("other");
        return types;
    }
}
