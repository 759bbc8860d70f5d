// Stands in for sing-box's libbox PlatformInterface (gomobile): what the core asks of the Android app.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    LocalDNSTransport localDNSTransport();
    int openTun(TunOptions options) throws Exception;
    void sendNotification(Notification notification) throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    boolean useProcFS();
    WIFIState readWIFIState();
    void clearDNSCache();
    boolean includeAllNetworks();
    StringIterator systemCertificates();
    boolean underNetworkExtension();
    boolean usePlatformAutoDetectInterfaceControl();
}
