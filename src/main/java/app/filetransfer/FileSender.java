/*
 * SocketOpener first checks that the file is readable and sends three empty ECHO packets. SendLoop
 * then reads the whole file into memory, hashes it and keeps a sorted set of chunk ids not yet
 * acknowledged. Each round sends up to WINDOW of those ids, or a confirmation once the set is
 * empty, and then reads replies until the socket times out. Both runnables send through the socket
 * field, which this class never opens, so it must be set before they run. stop() closes it, which
 * ends a blocked receive with an IOException and, because running is false by then, raises no
 * onFailed.
 */
package app.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends one file to the peer over UDP: DATA packets in chunks (the md5 in the first), resent until
 * the peer's ACK_DATA covers them, then CONFIRMATION until ACK_CONFIRMATION. A peer that stays
 * silent, or a file that can't be read, ends in Callback.onFailed().
 */
public class FileSender {
    /**
     * Bytes per DATA payload; a 2500-byte file becomes 3 chunks of 1024, 1024 and 452 bytes.
     */
    public static final int CHUNK_SIZE = 1024;
    /**
     * Most chunks sent in one round, lowest ids first because pending is a TreeSet.
     */
    static final int WINDOW = 32;
    /**
     * Consecutive rounds without any reply of at least 3 bytes before the transfer fails.
     */
    static final int MAX_SILENT_ROUNDS = 5;

    public interface Callback {
        void onFailed();
    }

    DatagramSocket socket;
    final File file;
    Thread sendThread;
    private final InetSocketAddress peer;
    private final Callback callback;
    /**
     * Volatile because stop() is called from another thread than the loops that read it.
     */
    private volatile boolean running = true;
    /**
     * Guarantees onFailed runs at most once, even when both runnables fail.
     */
    private final AtomicBoolean failed = new AtomicBoolean();

    public FileSender(String path, int port, InetSocketAddress socketAddress, Callback callback) {
        this.file = new File(path);
        // Keeps the address of socketAddress but replaces its port with the port argument.
        this.peer = new InetSocketAddress(socketAddress.getAddress(), port);
        this.callback = callback;
    }

    private void fail() {
        // After stop() no failure is reported, so closing the socket on purpose stays silent.
        if (running && failed.compareAndSet(false, true)) {
            callback.onFailed();
        }
    }

    private void send(byte[] packet) throws IOException {
        socket.send(new DatagramPacket(packet, packet.length, peer));
    }

    public void stop() {
        running = false;
        if (socket != null) {
            socket.close();
        }
    }

    /** Checks that the file can be read, then opens the path to the peer with ECHO packets. */
    class SocketOpener implements Runnable {
        private final File source;

        SocketOpener(File source) {
            this.source = source;
        }

        @Override
        public void run() {
            // An unreadable file fails before any packet is sent.
            if (!source.canRead()) {
                fail();
                return;
            }
            try {
                // Stops early after stop(). A send error is only logged and does not fail the
                // transfer.
                for (int i = 0; i < 3 && running; i++) {
                    send(PacketEncoder.buildPacket((short) 4, (short) 0, new byte[0]));
                }
            } catch (IOException e) {
                Log.w("FileSender", "echo failed", e);
            }
        }
    }

    /** Sends the chunks and the confirmation; onConfirmed, when given, runs once the peer confirms. */
    class SendLoop implements Runnable {
        private final Runnable onConfirmed;

        SendLoop(Runnable onConfirmed) {
            this.onConfirmed = onConfirmed;
        }

        @Override
        public void run() {
            try {
                // The whole file is held in memory; the md5 covers all of it and goes into every
                // DATA packet built here.
                byte[] content = Files.readAllBytes(file.toPath());
                String md5 = md5(content);
                // Ceiling division with a minimum of 1, so an empty file still sends one chunk
                // with empty data.
                int chunks = Math.max(1, (content.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
                TreeSet<Integer> pending = new TreeSet<>();
                for (int i = 0; i < chunks; i++) {
                    pending.add(i);
                }
                int silentRounds = 0;
                boolean confirmed = false;
                byte[] buffer = new byte[2048];
                while (running && !confirmed) {
                    // Once every chunk is acknowledged, each round resends the confirmation with
                    // the chunk count until the matching ACK_CONFIRMATION arrives.
                    if (pending.isEmpty()) {
                        send(PacketEncoder.buildConfirmation(chunks));
                    } else {
                        int sent = 0;
                        for (int id : pending) {
                            // Compares before incrementing, so the loop breaks on the 33rd id
                            // after sending 32.
                            if (sent++ == WINDOW) {
                                break;
                            }
                            // For id 2 of a 2500-byte file, from is 2048 and the copy ends at
                            // 2500, giving 452 bytes.
                            int from = id * CHUNK_SIZE;
                            byte[] data = Arrays.copyOfRange(content, from, Math.min(content.length, from + CHUNK_SIZE));
                            send(PacketEncoder.buildDataPacket(id, data.length, md5, data));
                        }
                    }
                    boolean heard = false;
                    try {
                        while (running) {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            socket.receive(packet);
                            // Trimmed to the received length because the 2048-byte buffer is
                            // reused for every packet.
                            byte[] bytes = Arrays.copyOf(packet.getData(), packet.getLength());
                            int type = PacketParser.getPayloadType(bytes);
                            if (bytes.length < 3) {
                                continue;
                            }
                            int length = PacketParser.getPayloadLength(bytes);
                            // Any packet of at least 3 bytes counts as heard, whatever its type,
                            // and resets the silent count.
                            heard = true;
                            if (type == 2) {
                                // Ids already removed or unknown are ignored by remove, so
                                // duplicate ACK_DATA packets are harmless.
                                for (int id : PacketParser.parseAckData(length, bytes)) {
                                    pending.remove(id);
                                }
                                // Leaves at once so the confirmation goes out without waiting for
                                // the timeout.
                                if (pending.isEmpty()) {
                                    break;
                                }
                            } else if (type == 6 && PacketParser.parseAckConfirmation(length, bytes) == chunks) {
                                confirmed = true;
                                break;
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // the round ends; unacknowledged chunks go again
                    }
                    // Only unbroken silence counts: four silent rounds followed by one reply set
                    // the count back to 0.
                    silentRounds = heard ? 0 : silentRounds + 1;
                    if (silentRounds >= MAX_SILENT_ROUNDS) {
                        fail();
                        return;
                    }
                }
                // Not run when stop() ended the loop before confirmation.
                if (confirmed && onConfirmed != null) {
                    onConfirmed.run();
                }
            } catch (IOException e) {
                Log.e("FileSender", "sending stopped", e);
                fail();
            }
        }
    }

    /**
     * Returns the digest as 32 lowercase hex digits. Each byte is offset by 0x100 and the leading
     * '1' dropped, so 0x0a gives "10a" and then "0a", keeping the leading zero.
     */
    public static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            // Wrapped unchecked, so a missing MD5 algorithm surfaces in SendLoop as a runtime
            // exception, not an IOException.
            throw new IllegalStateException(e);
        }
    }
}
