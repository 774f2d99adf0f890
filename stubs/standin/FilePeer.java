package standin;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import app.filetransfer.FileReceiver;
import app.filetransfer.FileSdpDescriptor;
import app.filetransfer.FileSender;
import app.filetransfer.PacketEncoder;
import app.filetransfer.PacketParser;

/**
 * Stand-in for the other user's device in a file transfer: registers at the switch stand-in as an
 * account, accepts file invites (FACC with a data port), reads DATA packets and acknowledges them,
 * answers CONFIRMATION once it holds every chunk, checks the md5 from the invite and keeps the file
 * in its folder, then tells the switch (FILEOK). A silent peer accepts but never answers data.
 */
public class FilePeer implements Closeable {
    private final DatagramSocket signalling;
    private final InetSocketAddress switchAddress;
    private final File folder;
    private final boolean silent;
    private volatile DatagramSocket data;

    public FilePeer(int switchPort, String user, String password, File folder, boolean silent) throws IOException {
        this.switchAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), switchPort);
        this.folder = folder;
        this.silent = silent;
        signalling = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        send(signalling, switchAddress, ("REG=" + user + "\nP=" + password + "\n").getBytes(StandardCharsets.UTF_8));
        Thread t = new Thread(this::signal, "file-peer");
        t.setDaemon(true);
        t.start();
    }

    private static void send(DatagramSocket socket, SocketAddress to, byte[] bytes) throws IOException {
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    private void signal() {
        byte[] buffer = new byte[65536];
        while (!signalling.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                signalling.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                Map<String, String> m = SIPProvider.parse(text);
                if (m.containsKey("INVFR") && text.contains("a=file-selector:")) {
                    FileSdpDescriptor sdp = new FileSdpDescriptor(new ByteArray(text));
                    DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                    data = socket;
                    String callId = m.get("CI");
                    Thread receiver = new Thread(() -> receive(socket, sdp, callId), "file-peer-data");
                    receiver.setDaemon(true);
                    receiver.start();
                    send(signalling, switchAddress, ("FACC=" + callId + "\nFPORT=" + socket.getLocalPort() + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                } else if (m.containsKey("BYE") && data != null) {
                    data.close();
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void receive(DatagramSocket socket, FileSdpDescriptor sdp, String callId) {
        TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        byte[] buffer = new byte[65536];
        boolean kept = false;
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (silent) {
                    continue;
                }
                byte[] bytes = Arrays.copyOf(packet.getData(), packet.getLength());
                int type = PacketParser.getPayloadType(bytes);
                if (bytes.length < 3) {
                    continue;
                }
                int length = PacketParser.getPayloadLength(bytes);
                if (type == 1) {
                    FileReceiver.ChunkPacket chunk = PacketParser.parseData(length, bytes);
                    if (chunk.data != null) {
                        chunks.put(chunk.chunkIndex, chunk.data);
                        send(socket, packet.getSocketAddress(), PacketEncoder.buildAckData(new int[]{chunk.chunkIndex}, 1));
                    }
                } else if (type == 5) {
                    int count = PacketParser.parseConfirmation(length, bytes);
                    if (chunks.size() != count || (count > 0 && chunks.lastKey() != count - 1)) {
                        continue;
                    }
                    if (!kept) {
                        kept = keep(chunks, sdp, callId);
                    }
                    send(socket, packet.getSocketAddress(), PacketEncoder.buildAckConfirmation(count));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private boolean keep(TreeMap<Integer, byte[]> chunks, FileSdpDescriptor sdp, String callId) throws IOException {
        java.io.ByteArrayOutputStream whole = new java.io.ByteArrayOutputStream();
        for (byte[] chunk : chunks.values()) {
            whole.write(chunk);
        }
        byte[] content = whole.toByteArray();
        if (!FileSender.md5(content).equals(sdp.getHashKey())) {
            return false;
        }
        Files.write(new File(folder, sdp.getFileName()).toPath(), content);
        send(signalling, switchAddress, ("FILEOK=" + callId + "\n").getBytes(StandardCharsets.UTF_8));
        return true;
    }

    @Override
    public void close() {
        signalling.close();
        if (data != null) {
            data.close();
        }
    }
}
