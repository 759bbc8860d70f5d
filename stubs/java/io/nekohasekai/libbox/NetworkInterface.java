// Stands in for sing-box's libbox NetworkInterface (gomobile): one interface the app reports to the core.
package io.nekohasekai.libbox;

/**
 * Only name and index can be read back here; gomobile gives every field a getter.
 */
public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private StringIterator addresses;
    private int flags;
    private int type;
    private StringIterator dnsServer;
    private boolean metered;

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDNSServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }
}
