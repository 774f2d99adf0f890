package com.google.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the push library's app object: initializeApp(Context) initialises
 * it and starts the app's messaging services (action com.google.firebase.MESSAGING_EVENT). It
 * reaches the push host at the app's settings push_host / push_port (prefs MobileDialer).
 */
public class FirebaseApp {
    private static Context context;
    private static boolean servicesStarted;

    /**
     * Returns nothing here; the library's initializeApp(Context) returns the FirebaseApp.
     */
    public static synchronized void initializeApp(Context appContext) {
        context = appContext.getApplicationContext();
        if (servicesStarted) {
            return;
        }
        servicesStarted = true;
        Intent events = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(events, 0)) {
            context.startService(new Intent(events).setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
        }
    }

    static InetSocketAddress pushHost() {
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        return new InetSocketAddress(prefs.getString("push_host", "push.dialer.example"), prefs.getInt("push_port", 5228));
    }

    /**
     * Registers this app at the push host on the socket; the token, or null without an answer.
     * Only a listening socket becomes the one that messages are delivered to.
     */
    public static String register(DatagramSocket socket, boolean listen) throws IOException {
        byte[] request = ("{\"register\":\"" + context.getPackageName() + "\",\"listen\":" + listen + "}").getBytes(StandardCharsets.UTF_8);
        InetSocketAddress host = pushHost();
        socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host.getHostString()), host.getPort()));
        byte[] buffer = new byte[4096];
        DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
        socket.setSoTimeout(5000);
        socket.receive(answer);
        socket.setSoTimeout(0);
        try {
            return new JSONObject(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8)).optString("token", null);
        } catch (Exception e) {
            return null;
        }
    }
}
