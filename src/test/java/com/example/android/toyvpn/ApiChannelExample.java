package com.example.android.toyvpn;

import device.ShadowVpnServiceBuilder;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app on Robolectric and sends it the calls of -Dcalls (";"-separated,
 * a method name, then after a space its argument text), printing each call and its reply.
 * -Dconsent=no declines the VPN consent dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiChannelExample {

    @Test
    public void run() throws InterruptedException {
        // Consent is given unless the property is exactly "no".
        AndroidHost host = new AndroidHost(!"no".equals(System.getProperty("consent")));
        for (String call : System.getProperty("calls", "status").split(";")) {
            // Split once only, so the argument text keeps its own spaces.
            String[] parts = call.trim().split(" ", 2);
            Object reply = host.call(parts[0], arguments(parts));
            System.out.println("> " + call.trim());
            System.out.println(reply == null ? "(no reply)" : reply);
            if (parts[0].equals("start") && "connected".equals(reply)) {
                System.out.println("tunnel: " + ShadowVpnServiceBuilder.established);
            }
        }
    }

    private static Object arguments(String[] parts) {
        String text = parts.length > 1 ? parts[1] : null;
        Map<String, Object> arguments = new HashMap<>();
        if (parts[0].equals("start")) {
            if (text != null) {
                // "\n" in the config stands for a newline: field 31 lists apps one a line
                arguments.put("s", text.replace("\\n", "\n"));
            }
        } else if (parts[0].equals("api")) {
            // The api text is the method name, then args after the first space. With no text the
            // map stays empty.
            String[] methodAndArgs = text == null ? new String[0] : text.split(" ", 2);
            if (methodAndArgs.length > 0) {
                arguments.put("method", methodAndArgs[0]);
            }
            if (methodAndArgs.length > 1) {
                arguments.put("args", methodAndArgs[1]);
            }
        } else {
            // Methods other than start and api are sent with null arguments.
            return null;
        }
        return arguments;
    }
}
