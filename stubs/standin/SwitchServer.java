package standin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the operator's switch: a UDP server on loopback speaking the app's KEY=value lines.
 * It registers known accounts (REG -> REGOK with the balance, or REGNO), answers an invite from a
 * known account (ANS) and ends the call after callMillis (BYE); a bad invite is ended at once.
 */
public class SwitchServer implements Closeable {
    private final DatagramSocket socket;
    private final Accounts accounts;
    private final long callMillis;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /** Every invite taken, as its fields. */
    public final BlockingQueue<Map<String, String>> invites = new LinkedBlockingQueue<>();

    public SwitchServer(File accountsFile, long callMillis) throws IOException {
        this.accounts = new Accounts(accountsFile);
        this.callMillis = callMillis;
        this.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "switch-standin");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    static Map<String, String> parse(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return fields;
    }

    private void serve() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handle(parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)),
                        packet.getSocketAddress());
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Map<String, String> m, SocketAddress from) throws IOException {
        if (m.containsKey("REG")) {
            Accounts.Account a = accounts.check(m.get("REG"), m.get("P"));
            if (a == null) {
                send(from, "REGNO=" + m.get("REG") + "\n");
            } else {
                send(from, "REGOK=" + a.user + "\nBAL=" + String.format("%.2f", a.balance)
                        + "\nCUR=" + a.currency + "\nCC=" + a.currencyCode + "\n");
            }
        } else if (m.containsKey("INVFR")) {
            invites.add(m);
            String callId = m.get("CI");
            if (accounts.check(m.get("INVFR"), m.get("P")) == null) {
                send(from, "BYE=" + callId + "\n");
                return;
            }
            send(from, "ANS=" + callId + "\n");
            timer.schedule(() -> {
                send(from, "BYE=" + callId + "\n");
                return null;
            }, callMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void send(SocketAddress to, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    @Override
    public void close() {
        timer.shutdownNow();
        socket.close();
    }
}
