// Stand-in for Flutter's MethodChannel, which no registry serves. The app registers its handler
// with setMethodCallHandler; invokeMethod does the Dart side's part and hands a call to the
// handler registered under the same name on the same messenger. As in Flutter, the handler may
// answer a call once: a second reply throws.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicBoolean;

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
        // Unlike Flutter, where a call crosses to the other side asynchronously, this stub runs
        // the handler on the calling thread.
        handler.onMethodCall(new MethodCall(method, arguments), new OneReply(callback));
    }

    private static class OneReply implements Result {
        private final Result callback;
        private final AtomicBoolean replied = new AtomicBoolean();

        OneReply(Result callback) {
            this.callback = callback;
        }

        private Result reply() {
            if (replied.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            return callback;
        }

        @Override
        public void success(Object result) {
            reply().success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply().error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            reply().notImplemented();
        }
    }
}
