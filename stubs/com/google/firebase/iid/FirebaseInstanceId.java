package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.net.DatagramSocket;

/** Stand-in for the push library's instance id: getToken() asks the push host for this app's token. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Blocks on the network, unlike the library's getToken().
     */
    public String getToken() throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            return FirebaseApp.register(socket, false);
        }
    }
}
