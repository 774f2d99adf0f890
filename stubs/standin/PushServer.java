package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push service's servers: a UDP server on loopback. An app registers
 * ({"register": package, "listen": bool}) and gets its token, the same one each time; send()
 * delivers a message ({"from", "notification": {"title", "body"}, "data": {...}}) to the socket
 * that last registered the token to listen.
 */
public class PushServer implements Closeable {
    private final DatagramSocket socket;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, SocketAddress> devices = new ConcurrentHashMap<>();

    public PushServer() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "push-standin");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                JSONObject request = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                String app = request.getString("register");
                // One token per package, whatever device registers, unlike the push service, which
                // gives each app instance its own.
                String token = tokens.computeIfAbsent(app, a -> UUID.randomUUID().toString());
                if (request.optBoolean("listen")) {
                    devices.put(token, packet.getSocketAddress());
                }
                send(packet.getSocketAddress(), new JSONObject().put("token", token));
            } catch (IOException | JSONException e) {
                // closed, or not a registration
            }
        }
    }

    private void send(SocketAddress to, JSONObject message) throws IOException {
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /** Delivers the message to the device that registered the token; false when none did. */
    public boolean send(String token, JSONObject message) throws IOException, JSONException {
        SocketAddress device = devices.get(token);
        if (device == null) {
            return false;
        }
        send(device, new JSONObject().put("message", message));
        return true;
    }

    @Override
    public void close() {
        socket.close();
    }
}
