/*
 * Signalling client for the switch. The constructor opens a UDP socket and starts a receive
 * thread; outgoing messages are queued on a single sender thread. Incoming datagrams are parsed
 * into ordered KEY=value maps and dispatched by handle. Registration results go to static fields
 * and DialerService.onRegistrationChanged. Started calls, answer times and offered files are kept
 * in maps by call id until an answer, rejection, FILEOK or BYE settles them. The last constructed
 * instance backs getInstance and getConfig, and stop shuts down the threads and the socket.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.builder.InviteMessageBuilder;
import com.elvalio.itelmobiledialer.util.AppConfig;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.video.encoding.H264Frame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.rtp.H263Receiver;
import com.elvalio.itelmobiledialer.video.stream.rtp.H264Packetizer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import app.database.CallLogEntry;
import app.database.DataHelper;
import app.database.SmsLogEntry;
import app.filetransfer.FileSdpDescriptor;
import app.filetransfer.FileSender;
import app.filetransfer.FileSenderQueue;
import standin.CameraEncoder;
import standin.VideoScreen;

/**
 * Talks to the operator's switch over UDP in KEY=value lines: registration, calls and their end,
 * SMS as instant messages both ways,
 * file invites for the FileSenderQueue, and the video of a call whose answer carries a video
 * address.
 */
public class SIPProvider {
    private static final String TAG = "SIPProvider";

    /**
     * Written by handle on the receive thread and read from other threads, hence volatile; balance
     * and the currency fields become null when REGOK lacks BAL, CUR or CC.
     */
    public static volatile boolean registered = false;
    public static volatile String balance = "0";
    public static volatile String currency = "";
    public static volatile String currencyCode = "";
    /**
     * Replaced on each startVideo; stopVideo closes videoSocket.
     */
    public static volatile DatagramSocket videoSocket;
    public static volatile SocketAddress videoRemoteAddress;

    /**
     * Set by each constructor; getConfig dereferences it, so getConfig works only once a provider
     * exists.
     */
    private static SIPProvider instance;

    private final DialerService service;
    private final DatagramSocket socket;
    /**
     * A single thread keeps outgoing datagrams in call order and off the caller's thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Outgoing calls started here and, in answered, the time each call id was answered; BYE
     * removes the call id from both.
     */
    private final Map<String, CallLogEntry> calls = new ConcurrentHashMap<>();
    private final Map<String, Long> answered = new ConcurrentHashMap<>();
    /**
     * Call id to {file path, destination} for each offered file, kept through the answer until
     * REJ, FILEOK or endFileTransfer removes it.
     */
    private final Map<String, String[]> fileInvites = new ConcurrentHashMap<>();
    private final FileSenderQueue fileSenderQueue;
    private volatile boolean running = true;
    private H263Receiver videoReceiver;
    private H264Packetizer packetizer;
    private CameraEncoder camera;

    /** The switch's address and the billing server's URL: settings in prefs MobileDialer. */
    public static class Configuration {
        public final String switchHost;
        public final int switchPort;
        public final String billingUrl;

        /**
         * Each setting falls back to the app resource when the preference is unset.
         */
        Configuration(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            switchHost = prefs.getString("switch_host", context.getString(R.string.switch_host));
            switchPort = prefs.getInt("switch_port", context.getResources().getInteger(R.integer.switch_port));
            billingUrl = prefs.getString("billing_url", context.getString(R.string.billing_url));
        }
    }

    public SIPProvider(DialerService service) throws IOException {
        this.service = service;
        // An unbound socket takes a free local port; replies from the switch arrive on it and are
        // read by receiveLoop.
        this.socket = new DatagramSocket();
        // Published before the receive thread starts, so handle and getConfig find this provider.
        instance = this;
        fileSenderQueue = new FileSenderQueue(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop();
            }
        }, TAG).start();
    }

    public static SIPProvider getInstance() {
        return instance;
    }

    /**
     * Rebuilt on each call, so changed preferences apply from the next message sent.
     */
    public static Configuration getConfig() {
        return new Configuration(instance.service);
    }

    public DialerService getService() {
        return service;
    }

    public FileSenderQueue getFileSenderQueue() {
        return fileSenderQueue;
    }

    private SharedPreferences prefs() {
        return service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /** Registers with the username and password stored in prefs MobileDialer. */
    public void register() {
        // Wire form: REG=user, then P=password, each on its own line; an unset setting sends an
        // empty value.
        send(new ByteArray().append("REG=").append(prefs().getString("username", ""))
                .append("\nP=").append(prefs().getString("password", "")).append("\n"));
    }

    public void startCall(String number) {
        String callId = newCallId();
        InviteMessageBuilder invite = invite(number, callId);
        // The entry is an outgoing call (type 0) stamped with its start time. It is stored under
        // the call id only if the invite built, and reaches the call log when BYE arrives.
        try {
            CallLogEntry entry = new CallLogEntry();
            entry.number = number;
            entry.type = 0;
            entry.date = System.currentTimeMillis();
            send(invite.build());
            calls.put(callId, entry);
        } catch (InviteMessageBuilder.InvalidParameterException e) {
            Log.e(TAG, "call not started", e);
        }
    }

    /** Sends an SMS to the number as an instant message and logs it as outgoing. */
    public void sendInstantMessage(String number, String text) {
        // The SMS is logged as sent (type 0) once the invite is queued, without waiting for any
        // answer from the switch.
        InviteMessageBuilder invite = invite(number, newCallId()).setInstantMessage(text);
        try {
            send(invite.build());
            logSms(number, text, 0);
        } catch (InviteMessageBuilder.InvalidParameterException e) {
            Log.e(TAG, "SMS not sent", e);
        }
    }

    private void logSms(String number, String text, int type) {
        SmsLogEntry entry = new SmsLogEntry();
        entry.number = number;
        entry.content = text;
        entry.type = type;
        entry.date = System.currentTimeMillis();
        DataHelper.getInstance(service).insertSmsLog(entry);
    }

    /** Offers the file to the destination: an invite carrying the file's SDP lines. */
    public void sendFileInvite(ByteArray destination, FileSdpDescriptor sdp, String callId) {
        // A descriptor without a path fails at once through the queue's error callback, and
        // nothing is sent.
        if (sdp.getFilePath() == null) {
            fileSenderQueue.onSendingError(0, destination.toString(), "File not found", callId);
            return;
        }
        InviteMessageBuilder invite = invite(destination.toString(), callId);
        try {
            // The file's SDP attributes follow the invite, each ending in CRLF; chunk-size carries
            // FileSender's chunk length.
            ByteArray message = invite.build()
                    .append("a=file-selector:name:\"").append(sdp.getFileName()).append("\" type:")
                    .append(sdp.getMimeType()).append(" size:").append(sdp.getFileSize())
                    .append(" hash:md5:").append(sdp.getHashKey()).append("\r\n")
                    .append("a=file-disposition:attachment\r\n")
                    .append("a=chunk-size:").append(FileSender.CHUNK_SIZE).append("\r\n")
                    .append("a=zipped:").append(String.valueOf(sdp.isZipped())).append("\r\n");
            // Recorded before sending, so an answer can never arrive before the offer is known;
            // the entry holds the path and the destination text.
            fileInvites.put(callId, new String[]{sdp.getFilePath(), destination.toString()});
            send(message);
        } catch (InviteMessageBuilder.InvalidParameterException e) {
            fileSenderQueue.onSendingError(0, destination.toString(), e.getMessage(), callId);
        }
    }

    public void endFileTransfer(String callId) {
        // Forgets the offer and sends a BYE for the call id.
        fileInvites.remove(callId);
        send(new ByteArray().append("BYE=").append(callId).append("\n"));
    }

    /** An invite from this account to the number, under the call id. */
    private InviteMessageBuilder invite(String number, String callId) {
        InviteMessageBuilder invite = new InviteMessageBuilder()
                .setFromUser(prefs().getString("username", ""))
                .setToUser(number)
                .setPassword(prefs().getString("password", ""))
                .setCallId(callId);
        // Each invite gets a fresh random from-tag.
        invite.setFromTag(String.valueOf(AppConfig.randomInt()));
        return invite;
    }

    private static String newCallId() {
        // Current milliseconds, a dash and a random number, so two ids made in the same
        // millisecond differ unless their random parts match.
        return System.currentTimeMillis() + "-" + AppConfig.randomInt();
    }

    private void send(final ByteArray message) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The switch address is resolved again on every send, from current settings.
                    Configuration config = getConfig();
                    byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length,
                            InetAddress.getByName(config.switchHost), config.switchPort));
                } catch (IOException e) {
                    Log.e(TAG, "send failed", e);
                }
            }
        });
    }

    /**
     * The message's KEY=value lines, in order; the first key names the message. A line without '='
     * continues the value before it (a text of several lines).
     */
    public static Map<String, String> parse(String text) {
        // Example: the lines INVFR=555, IM=hi and there give INVFR 555 and IM "hi", a line break
        // and "there". Lines before the first key are dropped. A line starting with = counts as a
        // continuation, since eq must exceed 0. A repeated key keeps its first position but takes
        // the later value.
        Map<String, String> fields = new LinkedHashMap<>();
        String key = null;
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                key = line.substring(0, eq);
                fields.put(key, line.substring(eq + 1));
            } else if (key != null) {
                fields.put(key, fields.get(key) + "\n" + line);
            }
        }
        return fields;
    }

    private void receiveLoop() {
        // One 64 KiB buffer is reused; each datagram is copied into a String before the next
        // receive.
        byte[] buffer = new byte[65536];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handle(parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                // stop clears running before closing the socket, so the exception that ends
                // receive is not logged and the loop exits.
                if (running) {
                    Log.e(TAG, "receive failed", e);
                }
            }
        }
    }

    private void handle(Map<String, String> message) {
        // Checks run in order and only the first match acts. The file-offer ANS and REJ come
        // before the plain ANS, so an answer to a file offer is not taken for a call answer.
        if (message.containsKey("REGOK")) {
            registered = true;
            balance = message.get("BAL");
            currency = message.get("CUR");
            currencyCode = message.get("CC");
            service.onRegistrationChanged();
        } else if (message.containsKey("REGNO")) {
            registered = false;
            service.onRegistrationChanged();
        } else if (message.containsKey("INVFR") && message.containsKey("IM")) {
            // An incoming SMS: the sender and text are logged as received (type 1).
            logSms(message.get("INVFR"), message.get("IM"), 1);
        } else if (message.containsKey("ANS") && fileInvites.containsKey(message.get("ANS"))) {
            String callId = message.get("ANS");
            String[] file = fileInvites.get(callId);
            // FADDR and FPORT give where to send the file; the offer stays recorded until FILEOK,
            // REJ or endFileTransfer.
            fileSenderQueue.startFileSending(Integer.parseInt(message.get("FPORT")),
                    new InetSocketAddress(message.get("FADDR"), Integer.parseInt(message.get("FPORT"))),
                    file[0], file[1], callId);
        } else if (message.containsKey("REJ") && fileInvites.containsKey(message.get("REJ"))) {
            String callId = message.get("REJ");
            // A rejection drops the offer and reports the reason to the queue against the
            // destination.
            fileSenderQueue.onSendingError(0, fileInvites.remove(callId)[1], message.get("REASON"), callId);
        } else if (message.containsKey("FILEOK")) {
            fileInvites.remove(message.get("FILEOK"));
            fileSenderQueue.onFileSent(message.get("FILEOK"));
        } else if (message.containsKey("ANS")) {
            // Records when the call was answered; an answer with VPORT also starts video to VADDR
            // at that port.
            answered.put(message.get("ANS"), System.currentTimeMillis());
            if (message.containsKey("VPORT")) {
                startVideo(new InetSocketAddress(message.get("VADDR"), Integer.parseInt(message.get("VPORT"))));
            }
        } else if (message.containsKey("BYE")) {
            String callId = message.get("BYE");
            // Any BYE stops running video, whichever call it names.
            stopVideo();
            CallLogEntry entry = calls.remove(callId);
            Long answeredAt = answered.remove(callId);
            if (entry != null) {
                // Duration runs from answer to hang-up in milliseconds, or 0 if the call was never
                // answered; a BYE for a call not started here logs nothing.
                entry.duration = answeredAt == null ? 0L : System.currentTimeMillis() - answeredAt;
                DataHelper.getInstance(service).insertCallLog(entry);
            }
        }
    }

    /** Video for the answered call: H.263 from the peer to the player, the camera's H.264 to the peer. */
    private synchronized void startVideo(SocketAddress remote) {
        // Peer video goes to a player on a new screen, and camera frames pass through the queue to
        // the packetizer thread.
        try {
            videoSocket = new DatagramSocket();
            videoRemoteAddress = remote;
            videoReceiver = new H263Receiver(new VideoPlayer(new VideoScreen()));
            videoReceiver.start();
            BlockingQueue<H264Frame> frames = new LinkedBlockingQueue<>();
            packetizer = new H264Packetizer(frames);
            new Thread(packetizer, "H264Packetizer").start();
            camera = new CameraEncoder(frames);
            camera.start();
        } catch (IOException e) {
            Log.e(TAG, "video not started", e);
        }
    }

    private synchronized void stopVideo() {
        // camera serves as the running marker: it is set last in startVideo, so a start that
        // failed before that point leaves nothing to stop.
        if (camera == null) {
            return;
        }
        camera.stop();
        packetizer.stop();
        videoReceiver.stopReceiving();
        videoSocket.close();
        camera = null;
    }

    public void stop() {
        // running goes false before the socket closes so receiveLoop exits quietly; video and file
        // sending stop before the socket is closed and the sender thread shut down.
        running = false;
        stopVideo();
        fileSenderQueue.stopThread();
        socket.close();
        sender.shutdown();
    }
}
