package standin;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the operator's switch: a UDP server on loopback speaking the app's KEY=value lines.
 * It registers known accounts (REG -> REGOK with the balance, or REGNO), answers an invite from a
 * known account (ANS, with its RTP endpoint once video is enabled) and ends the call after
 * callMillis (BYE); a bad invite is ended at once.
 * An invite that carries a file's SDP goes to the registered peer, whose answer (FACC with its
 * data port, or FILEOK once the file arrived) goes back to the sender; an absent peer is refused
 * (REJ). BYE in a file transfer goes to the other side. An instant message (IM) goes on to its
 * registered receiver, without the sender's password.
 */
public class SwitchServer implements Closeable {
    private final DatagramSocket socket;
    private final Accounts accounts;
    private final long callMillis;
    private final Map<String, SocketAddress> registeredAt = new ConcurrentHashMap<>();
    private final Map<String, SocketAddress[]> fileCalls = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /** With video on, call answers carry the address of this RTP endpoint (VADDR, VPORT). */
    public volatile DatagramSocket video;
    /** Every invite taken, as it came. */
    public final BlockingQueue<String> invites = new LinkedBlockingQueue<>();

    public SwitchServer(File accountsFile, long callMillis) throws IOException {
        this.accounts = new Accounts(accountsFile);
        this.callMillis = callMillis;
        this.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "switch-standin");
        t.setDaemon(true);
        t.start();
    }

    public DatagramSocket enableVideo() throws IOException {
        video = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        return video;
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
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                handle(SIPProvider.parse(text), text, packet.getSocketAddress());
            } catch (IOException | RejectedExecutionException e) {
                // closed, also while handling the message
            }
        }
    }

    private void handle(Map<String, String> m, String text, SocketAddress from) throws IOException {
        if (m.containsKey("REG")) {
            Accounts.Account a = accounts.check(m.get("REG"), m.get("P"));
            if (a == null) {
                send(from, "REGNO=" + m.get("REG") + "\n");
            } else {
                registeredAt.put(a.user, from);
                send(from, "REGOK=" + a.user + "\nBAL=" + String.format("%.2f", a.balance)
                        + "\nCUR=" + a.currency + "\nCC=" + a.currencyCode + "\n");
            }
        } else if (m.containsKey("INVFR")) {
            invites.add(text);
            String callId = m.get("CI");
            if (accounts.check(m.get("INVFR"), m.get("P")) == null) {
                send(from, "BYE=" + callId + "\n");
                return;
            }
            if (m.containsKey("IM")) {
                SocketAddress to = registeredAt.get(m.get("TO"));
                if (to != null) {
                    send(to, text.replaceAll("(?m)^P=.*\n", ""));
                }
                return;
            }
            if (text.contains("a=file-selector:")) {
                SocketAddress peer = registeredAt.get(m.get("TO"));
                if (peer == null) {
                    send(from, "REJ=" + callId + "\nREASON=User not available\n");
                } else {
                    fileCalls.put(callId, new SocketAddress[]{from, peer});
                    send(peer, text);
                }
                return;
            }
            send(from, "ANS=" + callId + "\n"
                    + (video == null ? "" : "VADDR=127.0.0.1\nVPORT=" + video.getLocalPort() + "\n"));
            timer.schedule(() -> {
                send(from, "BYE=" + callId + "\n");
                return null;
            }, callMillis, TimeUnit.MILLISECONDS);
        } else if (m.containsKey("FACC") && fileCalls.containsKey(m.get("FACC"))) {
            String callId = m.get("FACC");
            send(fileCalls.get(callId)[0], "ANS=" + callId + "\nFPORT=" + m.get("FPORT") + "\nFADDR="
                    + ((InetSocketAddress) from).getAddress().getHostAddress() + "\n");
        } else if (m.containsKey("FILEOK") && fileCalls.containsKey(m.get("FILEOK"))) {
            send(fileCalls.remove(m.get("FILEOK"))[0], text);
        } else if (m.containsKey("BYE") && fileCalls.containsKey(m.get("BYE"))) {
            SocketAddress[] ends = fileCalls.remove(m.get("BYE"));
            send(from.equals(ends[0]) ? ends[1] : ends[0], text);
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
        if (video != null) {
            video.close();
        }
    }
}
