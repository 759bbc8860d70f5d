// Stand-in for the Flutter embedding's method-channel reply (MethodChannel.Result): the host side
// answers one call through it, once.
package channel;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
