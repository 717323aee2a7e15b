/*
 * Bridges a Flutter method channel named "api" to ToyVpnService and the native Api. Each call is
 * routed by method name, and its result is wrapped in a ReplyHandler so replies reach Dart on the
 * main thread and at most one success gets through. Start and stop leave the call and reply in
 * static fields on ToyVpnService, which answers later from its own thread. Whether interface tun0
 * exists is the only test of connected state here. Failures come back as a success string prefixed
 * "error:", not through error().
 */
package com.example.android.toyvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import api.Api;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.NetworkInterface;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends FlutterActivity {

    // Forwards every reply to the wrapped result on the main thread; a result takes one success,
    // so a later one (such as the service's reply when it is destroyed) is dropped
    public static class ReplyHandler implements MethodChannel.Result {
        public final MethodChannel.Result delegate;
        public final Handler mainHandler;
        /**
         * Only success checks this flag; error and notImplemented are posted every time they are
         * called.
         */
        public final AtomicBoolean replied = new AtomicBoolean();

        public ReplyHandler(MethodChannel.Result delegate) {
            this.delegate = delegate;
            this.mainHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void success(Object o) {
            // getAndSet checks and marks in one atomic step, so when two threads race, only one
            // success is posted.
            if (replied.getAndSet(true)) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.success(o);
                }
            });
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.error(errorCode, errorMessage, errorDetails);
                }
            });
        }

        @Override
        public void notImplemented() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.notImplemented();
                }
            });
        }
    }

    /**
     * A method name other than these four gets no reply on its result.
     */
    private void dispatchCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("start")) {
            startVpn(call, new ReplyHandler(result));
        } else if (call.method.equals("status")) {
            queryStatus(call, new ReplyHandler(result));
        } else if (call.method.equals("stop")) {
            stopVpn(call, new ReplyHandler(result));
        } else if (call.method.equals("api")) {
            runApiCall(call, new ReplyHandler(result));
        }
    }

    /**
     * Runs on a new thread so the native call does not block the caller's thread. A missing
     * "method" or "args" argument throws on toString and is answered as "error:" plus the
     * exception message.
     */
    public void runApiCall(MethodCall call, ReplyHandler result) {
        Thread runApiThread = new Thread() {
            public void run() {
                try {
                    String m = call.argument("method").toString();
                    String args = call.argument("args").toString();
                    String reply = Api.api(m,args);
                    result.success(reply);
                } catch (Exception e) {
                    result.success("error:" + e.getMessage());
                }
            }
        };
        runApiThread.start();
    }

    public void startVpn(MethodCall call, ReplyHandler result) {
        try {
            // If tun0 already exists, the reply is "connected" at once and the service is not
            // touched.
            NetworkInterface netInterface = NetworkInterface.getByName("tun0");
            if (netInterface != null) {
                result.success("connected");
            } else {
                // Both fields are set before prepare, so either path (consent dialog or direct
                // start) finds the call and the reply when the service's run reads them.
                ToyVpnService.pendingCall = call;
                ToyVpnService.statusReply = result;
                // prepare returns an intent when the user has not yet approved this app as a VPN;
                // null means it is already approved.
                Intent intent = VpnService.prepare(this);
                if (intent != null) {
                    // Request code 9 is matched in onActivityResult to continue the start.
                    startActivityForResult(intent, 9);
                }

                if (intent == null) {
                    Intent i = new Intent(this, ToyVpnService.class);
                    i.setAction("start");
                    startService(i);
                }
            }
        } catch (Exception e) {
            result.success("error:" + e.getMessage());
        }
    }

    public void queryStatus(MethodCall call, ReplyHandler result) {
        try {
            NetworkInterface netInterface = NetworkInterface.getByName("tun0");
            if (netInterface != null) {
                result.success("connected");
            } else {
                result.success("disconnected");
            }
        } catch (Exception e) {
            result.success("error:" + e.getMessage());
        }
    }

    public void stopVpn(MethodCall call, ReplyHandler result) {
        try {
            NetworkInterface netInterface = NetworkInterface.getByName("tun0");
            if (netInterface == null) {
                result.success("disconnected");
            } else {
                // The stored reply lets stopVpnService answer "disconnected" once teardown is
                // done.
                ToyVpnService.statusReply = result;
                Intent i = new Intent(this, ToyVpnService.class);
                i.setAction("stop");
                startService(i);
            }
        } catch (Exception e) {
            result.success("error:" + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Approval starts the service just as the direct path does; refusal answers the pending
        // start with "disconnected".
        if (request == 9) {
            if (result == RESULT_OK) {
                Intent i = new Intent(this, ToyVpnService.class);
                i.setAction("start");
                startService(i);
            } else {
                ToyVpnService.statusReply.success("disconnected");
            }
            return;
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);

        // The channel name must match the name the Dart side uses for its calls to arrive here.
        MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(),"api");
        channel.setMethodCallHandler((call, result) -> {
            dispatchCall(call, result);
        });
    }
}
