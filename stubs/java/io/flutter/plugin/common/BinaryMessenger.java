// Stand-in for the Flutter engine's BinaryMessenger: it keeps the handler of each channel name
// and delivers the calls that the Dart side sends (send), as the engine would.
package io.flutter.plugin.common;

import java.util.concurrent.ConcurrentHashMap;

public final class BinaryMessenger {
    private final ConcurrentHashMap<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    /** What the Dart side does: invoke a method on a channel; the reply comes through result. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
    }
}
