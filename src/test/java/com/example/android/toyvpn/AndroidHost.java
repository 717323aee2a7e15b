package com.example.android.toyvpn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Does Android's and the Dart side's part for MainActivity on Robolectric: launches the activity,
 * sends calls on its channel "api", starts the services that it asks for on one ToyVpnService and
 * answers the VPN consent dialog.
 */
public class AndroidHost {
    /**
     * How long call waits for a reply. A call that is never answered uses up this whole wait and
     * gives null.
     */
    static final long REPLY_WAIT_MS = 3000;

    public final MainActivity activity;
    public final boolean consent;
    /**
     * Null until the first service start. Later starts reuse this controller with the new intent,
     * so all of them go to one ToyVpnService.
     */
    public ServiceController<ToyVpnService> service;
    /**
     * Counts every start, restarts included, and supplies each start's id.
     */
    public int serviceStarts;
    private final MethodChannel dartSide;
    // every reply that reached the Dart side, in order
    private final List<Object> replies = new ArrayList<>();
    private final MethodChannel.Result dartResult = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
            replies.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            replies.add("channel error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            replies.add("not implemented");
        }
    };

    public AndroidHost(boolean consent) {
        this.consent = consent;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dartSide = new MethodChannel(
                activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "api");
    }

    /** Sends a call as the Dart side does and waits for its reply: null when none comes. */
    public Object call(String method, Object arguments) throws InterruptedException {
        // Replies are only ever appended, so the first one past this index answers this call.
        int before = replies.size();
        dartSide.invokeMethod(method, arguments, dartResult);
        return awaitReply(before);
    }

    /**
     * Restarts the sticky service as Android does, with a null intent, and waits until its vpn
     * thread has ended and the main thread has run what it posted.
     */
    public void restartService(ToyVpnService vpnService) throws InterruptedException {
        Thread vpn;
        // run() is synchronized on the service, so the thread cannot end before it is taken here
        synchronized (vpnService) {
            // Robolectric's controller would fill in an intent, so the service is called directly
            vpnService.onStartCommand(null, 0, ++serviceStarts);
            vpn = vpnService.vpnThread;
        }
        // Joined before idling, so everything the thread posted is queued by the time the main
        // looper runs.
        vpn.join();
        shadowOf(getMainLooper()).idle();
    }

    private Object awaitReply(int before) throws InterruptedException {
        long end = System.currentTimeMillis() + REPLY_WAIT_MS;
        // Each round runs posted main-thread work and answers a dialog that work opened. It then
        // starts the services asked for and runs what those posted.
        while (replies.size() == before && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            answerConsentDialog();
            startServices();
            shadowOf(getMainLooper()).idle();
            if (replies.size() == before) {
                Thread.sleep(10);
            }
        }
        return replies.size() == before ? null : replies.get(before);
    }

    private void answerConsentDialog() {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (dialog == null) {
            return;
        }
        if (consent) {
            // as on a device, a consent once given holds for later starts
            ShadowVpnService.setPrepareResult(null);
        }
        activity.onActivityResult(dialog.requestCode,
                consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    private void startServices() {
        Intent intent;
        // Drains every service the activity started since the last round.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            service = service == null
                    ? Robolectric.buildService(ToyVpnService.class, intent).create()
                    : service.withIntent(intent);
            service.startCommand(0, ++serviceStarts);
        }
    }
}
