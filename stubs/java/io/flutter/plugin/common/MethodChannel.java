// Stand-in for Flutter's MethodChannel, which no registry serves. The app registers its handler
// with setMethodCallHandler; invokeMethod does the Dart side's part and hands a call to the
// handler registered under the same name on the same messenger.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler handler = messenger.getMessageHandler(name);
        if (handler == null) {
            callback.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), callback);
    }
}
