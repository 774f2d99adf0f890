/*
 * Receives pushes over a plain UDP socket to the configured push host, not through the library's
 * own transport. listen() runs on its own thread from onCreate until onDestroy closes the socket.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the push library's messaging service: while it runs it is registered at the push
 * host, hands the token to onNewToken and each message to onMessageReceived, on its own thread.
 */
public abstract class FirebaseMessagingService extends Service {
    private DatagramSocket socket;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, "push-client").start();
    }

    private void listen() {
        try {
            socket = new DatagramSocket();
            String token = FirebaseApp.register(socket, true);
            if (token != null) {
                onNewToken(token);
            }
            byte[] buffer = new byte[65536];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                JSONObject received = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (received.has("message")) {
                    onMessageReceived(new RemoteMessage(received.getJSONObject("message")));
                }
            }
        } catch (IOException | org.json.JSONException e) {
            Log.w("FirebaseMessaging", "push connection ended", e);
        }
    }

    /**
     * Abstract in this stub, as is onNewToken, so every subclass must implement both; the library
     * gives both methods empty bodies.
     */
    public abstract void onMessageReceived(RemoteMessage message);

    /** Called with this app's push token. */
    public abstract void onNewToken(String token);

    @Override
    public void onDestroy() {
        if (socket != null) {
            socket.close();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
