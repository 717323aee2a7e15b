/*
 * A VPN service that builds a tun interface from the settings string in pendingCall and hands the
 * interface's descriptor to Api.start on a worker thread. It answers through statusReply. A start
 * intent tears down any running session and spawns a fresh thread running run. A stop intent and
 * onDestroy tear down and reply "disconnected". SocketProtector lets native code keep its own
 * sockets out of the tunnel through protect.
 */
package com.example.android.toyvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import api.Api;
import api.Protector;

import io.flutter.plugin.common.MethodCall;

public class ToyVpnService extends VpnService implements Runnable {

    /**
     * Set by MainActivity before it starts the service, and shared by every instance.
     */
    static public MethodCall pendingCall;
    static public MainActivity.ReplyHandler statusReply;

    public Thread vpnThread;
    public ParcelFileDescriptor tunFd = null;

    public class SocketProtector implements Protector {
        @Override
        public void protectFD(long fd) throws Exception {
            // protect takes an int, so the long descriptor is narrowed. A false return is turned
            // into an exception for the native caller.
            if (!protect((int) fd)) {
                throw new Exception("protect socket failed");
            }
        }
    }

    public void restartVpn() {
        try {
            Api.stop();
            if (vpnThread != null) {
                vpnThread.interrupt();
                vpnThread = null;
            }

            if (tunFd != null) {
                tunFd.close();
                tunFd = null;
            }
        } catch (Exception e) {
            statusReply.success("error:" + e.getMessage());
            return;
        }
        // The thread runs this service's own run method.
        vpnThread = new Thread(this, "vpn");
        vpnThread.start();
    }

    public void stopVpnService() {
        try {
            Api.stop();
            if (vpnThread != null) {
                vpnThread.interrupt();
                vpnThread = null;
            }
            if (tunFd != null) {
                tunFd.close();
                tunFd = null;
            }
            statusReply.success("disconnected");
        } catch (Exception e) {
            statusReply.success("error:" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        stopVpnService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, or any action other than "stop" leads to a
        // restart.
        if (intent != null && intent.getAction().equals("stop")) {
            stopVpnService();
            return START_NOT_STICKY;
        }

        restartVpn();
        return START_STICKY;
    }

    /**
     * synchronized on the service, so a run started by a restart waits until any earlier run
     * returns.
     */
    @Override
    synchronized public void run() {
        try {
            // The settings are split on single spaces and read by position. With fewer than 32
            // fields, an index throws here and is reported below as an error. After a sticky
            // restart, pendingCall is null and the catch handles that too.
            String[] ss = pendingCall.argument("s").toString().split(" ");
            Builder builder = new Builder();
            builder.setMtu(1500);
            builder.addAddress("172.19.0.2", 30);
            // The two /1 routes together cover all IPv4 space; likewise ::/1 and 8000::/1 cover
            // all IPv6 space, and 2000::/3 lies inside it.
            builder.addRoute("0.0.0.0", 1);
            builder.addRoute("128.0.0.0", 1);
            builder.addAddress("fdfe:dcba:9876::2", 126);
            builder.addRoute("::", 1);
            builder.addRoute("8000::", 1);
            builder.addRoute("2000::", 3);
            // Field 3 selects the DNS field: "6" uses field 16 and "4" uses field 15; any other
            // value adds no DNS server.
            if (ss[3].equals("6")) {
                builder.addDnsServer(ss[16]);
            }
            if (ss[3].equals("4")) {
                builder.addDnsServer(ss[15]);
            }
            if (ss[0].equals("direct")) {
                builder.addAllowedApplication(ss[1]);
            }

            // Field 31 starts with "s:" followed by newline-separated package names to exclude;
            // "s:a\nb" excludes a and b, and a bare "s:" excludes none.
            if (!ss[31].equals("s:")) {
                String[] apps = ss[31].substring(2).split("\n");
                for (String app : apps) {
                    builder.addDisallowedApplication(app);
                }
            }

            builder.setSession("vpn");
            tunFd = builder.establish();
            // detachFd hands ownership of the descriptor to the native side, so closing tunFd
            // later does not close it.
            Api.start(pendingCall.argument("s").toString(), tunFd.detachFd(), new SocketProtector());
            statusReply.success("connected");
        } catch (Exception e) {
            try {
                Api.stop();
                // a start meanwhile has put its new thread here, which stays
                if (vpnThread == Thread.currentThread()) {
                    vpnThread.interrupt();
                    vpnThread = null;
                }
                if (tunFd != null) {
                    tunFd.close();
                    tunFd = null;
                }
            } catch (Exception e2) {

            }
            // a sticky restart after the process was killed has no call to reply to
            if (statusReply != null) {
                statusReply.success("error:" + e.getMessage());
            }
        }
    }

}
