package com.elvalio.itelmobiledialer.video;

import static com.elvalio.itelmobiledialer.StandIns.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.TimestampStore;
import com.elvalio.itelmobiledialer.video.encoding.H264Frame;
import com.elvalio.itelmobiledialer.video.encoding.NalUnit;
import com.elvalio.itelmobiledialer.video.player.FrameDecoder;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.rtp.H263Receiver;
import com.elvalio.itelmobiledialer.video.rtp.NalUnitBuffer;
import com.elvalio.itelmobiledialer.video.stream.rtp.H264Packetizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import standin.SwitchServer;
import standin.VideoScreen;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * The far end. Its 5 s receive timeout makes a packet that never arrives fail the test instead
     * of hanging it.
     */
    private DatagramSocket peer;
    /**
     * Packetizer threads that teardown interrupts.
     */
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    /**
     * Teardown stops only the receiver assigned here, so a test that starts another receiver stops
     * that one itself.
     */
    private H263Receiver receiver;

    @Before
    public void sockets() throws Exception {
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(5000);
        // Port 0 lets the system pick free ports. Pointing the remote address at the peer makes
        // everything the packetizer sends land on it.
        SIPProvider.videoSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        SIPProvider.videoRemoteAddress = peer.getLocalSocketAddress();
    }

    @After
    public void close() {
        for (Thread t : threads) {
            t.interrupt();
        }
        if (receiver != null) {
            receiver.stopReceiving();
        }
        SIPProvider.videoSocket.close();
        peer.close();
    }

    private H264Packetizer packetizer(LinkedBlockingQueue<H264Frame> queue) throws Exception {
        // -1 means not yet set. The packetizer writes its start timestamp here, so the wait below
        // returns only once the thread is running and the base is known.
        TimestampStore.savedTimestamp = -1;
        H264Packetizer packetizer = new H264Packetizer(queue);
        Thread t = new Thread(packetizer);
        threads.add(t);
        t.start();
        await(() -> TimestampStore.savedTimestamp != -1);
        return packetizer;
    }

    private static H264Frame nal(int length, int header, long timestamp) {
        H264Frame frame = new H264Frame();
        frame.data = new byte[length];
        // Seeding the random bytes with the length makes each payload the same on every run. The
        // first byte is then overwritten with the H.264 NAL header, e.g. 0x41 (type 1 slice) or
        // 0x65 (type 5, IDR).
        new java.util.Random(length).nextBytes(frame.data);
        frame.data[0] = (byte) header;
        frame.timestamp = timestamp;
        return frame;
    }

    private DatagramPacket receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        peer.receive(packet);
        return packet;
    }

    private static int seq(DatagramPacket p) {
        // Sequence number: bytes 2 and 3 of the RTP header, big-endian, each masked so the byte is
        // not sign-extended.
        return (p.getData()[2] & 0xFF) << 8 | (p.getData()[3] & 0xFF);
    }

    private static long timestamp(DatagramPacket p) {
        byte[] d = p.getData();
        // Bytes 4 to 7, big-endian. The top byte is widened with 0xFFL so that a value above 2^31
        // stays positive.
        return (d[4] & 0xFFL) << 24 | (d[5] & 0xFF) << 16 | (d[6] & 0xFF) << 8 | (d[7] & 0xFF);
    }

    private static boolean marked(DatagramPacket p) {
        // Marker bit: the high bit of byte 1. The low seven bits hold the payload type.
        return (p.getData()[1] & 0x80) != 0;
    }

    @Test
    public void shortAndLongNalUnitsGoOutAsRtp() throws Exception {
        LinkedBlockingQueue<H264Frame> queue = new LinkedBlockingQueue<>();
        packetizer(queue);
        long base = TimestampStore.savedTimestamp;
        // Frame times are milliseconds after the packetizer's base, so 40 ms becomes 40 × 90 =
        // 3600 on the 90 kHz RTP clock.
        H264Frame small = nal(100, 0x41, base + 40);
        queue.put(small);
        DatagramPacket single = receive();
        // 112 = 12-byte RTP header + the 100-byte NAL unit sent whole. The packet is marked as the
        // end of its frame, with payload type 99 and a first sequence number of 0.
        assertEquals(112, single.getLength());
        assertTrue(marked(single));
        assertEquals(99, single.getData()[1] & 0x7F);
        assertEquals(0, seq(single));
        assertEquals(3600, timestamp(single));
        assertArrayEquals(small.data, Arrays.copyOfRange(single.getData(), 12, 112));

        H264Frame large = nal(3000, 0x65, base + 80);
        queue.put(large);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // The 3000-byte NAL unit is split into FU-A fragments. The FU indicator 0x7C keeps the NRI
        // bits with type 28, and the FU header carries type 5 with the start bit (0x85), no bit
        // (0x05) or the end bit (0x45). The original header byte is not repeated, so the sizes add
        // to 2999 = 1086 + 1086 + 827, and each full packet is 14 + 1086 = 1100 bytes.
        int[] headers = {0x85, 0x05, 0x45};
        int[] sizes = {1086, 1086, 827};
        for (int i = 0; i < 3; i++) {
            DatagramPacket fragment = receive();
            assertEquals(1 + i, seq(fragment));
            // All fragments share 80 × 90 = 7200, and only the last carries the marker.
            assertEquals(7200, timestamp(fragment));
            assertEquals(i == 2, marked(fragment));
            assertEquals(0x7C, fragment.getData()[12] & 0xFF);
            assertEquals(headers[i], fragment.getData()[13] & 0xFF);
            assertEquals(14 + sizes[i], fragment.getLength());
            joined.write(fragment.getData(), 14, sizes[i]);
        }
        // Rejoining the fragment payloads gives back the NAL unit minus its first byte.
        assertArrayEquals(Arrays.copyOfRange(large.data, 1, 3000), joined.toByteArray());
    }

    @Test
    public void resumedPacketizerContinuesTheSavedTimestamp() throws Exception {
        LinkedBlockingQueue<H264Frame> first = new LinkedBlockingQueue<>();
        H264Packetizer stopped = packetizer(first);
        long base = TimestampStore.savedTimestamp;
        stopped.stop();
        // With resumable set, the next packetizer clears the flag (the wait below watches for
        // this) and keeps the saved base instead of taking a new one.
        TimestampStore.resumable = true;
        Thread.sleep(20);
        LinkedBlockingQueue<H264Frame> second = new LinkedBlockingQueue<>();
        H264Packetizer resumed = new H264Packetizer(second);
        Thread t = new Thread(resumed);
        threads.add(t);
        t.start();
        await(() -> !TimestampStore.resumable);
        second.put(nal(50, 0x41, base + 1000));
        // 1000 ms after the first packetizer's base gives 1000 × 90 = 90000, which shows the base
        // was reused; the stored base also stays unchanged.
        assertEquals(90000, timestamp(receive()));
        assertEquals(base, TimestampStore.savedTimestamp);
    }

    /** An RTP packet of an H.263 (RFC 4629) stream. */
    private void sendH263(int seq, boolean pictureStart, boolean marker, byte[] data, int timestamp) throws Exception {
        // 12-byte RTP header plus the 2-byte RFC 4629 payload header. Bytes not set stay zero, so
        // the SSRC is 0 and only the low timestamp byte is written, which is enough for the small
        // timestamps used here.
        byte[] packet = new byte[14 + data.length];
        packet[0] = (byte) 0x80;
        // Payload type 34 is H.263. The marker ends a picture.
        packet[1] = (byte) ((marker ? 0x80 : 0) | 34);
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        packet[7] = (byte) timestamp;
        // 0x04 is the P bit: the payload starts a picture and leaves out its start code's two zero
        // bytes, which the receiver must put back.
        packet[12] = (byte) (pictureStart ? 0x04 : 0);
        System.arraycopy(data, 0, packet, 14, data.length);
        peer.send(new DatagramPacket(packet, packet.length, SIPProvider.videoSocket.getLocalSocketAddress()));
    }

    private VideoPlayer capturing(List<FrameDecoder> frames, VideoScreen screen) {
        // Records every frame handed to the player, then lets the player handle it as usual.
        return new VideoPlayer(screen) {
            @Override
            public void addFrame(FrameDecoder frame) {
                frames.add(frame);
                super.addFrame(frame);
            }
        };
    }

    // The start of a CIF picture header without the start code's two zero bytes.
    private static final byte[] PICTURE = {(byte) 0x80, 0x02, 0x0C, 0x11};

    @Test
    public void outOfOrderH263PacketsBecomeOneFrameThatPlays() throws Exception {
        List<FrameDecoder> frames = new CopyOnWriteArrayList<>();
        VideoScreen screen = new VideoScreen();
        receiver = new H263Receiver(capturing(frames, screen));
        receiver.start();
        // Sequence 11 arrives before 10. The pause gives the receiver time to take both before the
        // marked packet 12 closes the picture.
        sendH263(11, false, false, new byte[]{0x22, 0x33}, 1);
        sendH263(10, true, false, PICTURE, 1);
        Thread.sleep(50);
        sendH263(12, false, true, new byte[]{0x44}, 1);
        await(() -> frames.size() == 1 && screen.shown == 1);
        // The frame holds the restored zero bytes followed by the payloads in sequence order 10,
        // 11, 12.
        assertArrayEquals(new byte[]{0, 0, (byte) 0x80, 0x02, 0x0C, 0x11, 0x22, 0x33, 0x44}, frames.get(0).data);
        assertTrue(VideoPlayer.playing);
        // A width of 352 pixels matches the CIF picture header.
        assertEquals(352, screen.last.getWidth());
    }

    @Test
    public void duplicateAndShortPacketsAreSkipped() throws Exception {
        List<FrameDecoder> frames = new CopyOnWriteArrayList<>();
        receiver = new H263Receiver(capturing(frames, new VideoScreen()));
        receiver.start();
        sendH263(20, true, true, PICTURE, 1);
        // The repeated sequence 20 and the 13-byte datagram must not produce frames; 13 bytes is
        // shorter than the 14 bytes of RTP and payload headers. Sequence 22 does produce a frame,
        // despite the gap at 21.
        sendH263(20, true, true, PICTURE, 1);
        peer.send(new DatagramPacket(new byte[13], 13, SIPProvider.videoSocket.getLocalSocketAddress()));
        sendH263(22, true, true, PICTURE, 2);
        await(() -> frames.size() == 2);
        // The extra wait gives a third frame, if one wrongly comes, time to show up before the
        // count is checked.
        Thread.sleep(100);
        assertEquals(2, frames.size());
    }

    @Test
    public void aStoppedReceiverLeavesThePacketsToTheNewOne() throws Exception {
        List<FrameDecoder> stoppedFrames = new CopyOnWriteArrayList<>();
        H263Receiver stopped = new H263Receiver(capturing(stoppedFrames, new VideoScreen()));
        stopped.start();
        Thread.sleep(100);
        stopped.stopReceiving();
        List<FrameDecoder> frames = new CopyOnWriteArrayList<>();
        receiver = new H263Receiver(capturing(frames, new VideoScreen()));
        receiver.start();
        Thread.sleep(100);
        for (int seq = 1; seq <= 4; seq++) {
            sendH263(seq, true, true, PICTURE, seq);
        }
        // Waits until at least three of the four pictures have reached either receiver, then
        // checks that the stopped receiver took none of them.
        await(() -> frames.size() + stoppedFrames.size() >= 3);
        Thread.sleep(100);
        assertEquals(0, stoppedFrames.size());
    }

    @Test
    public void nalUnitBufferKeepsOrderAndTellsContiguousRuns() {
        // Capacity 4. Units are added out of sequence order and come back sorted by sequence
        // number.
        NalUnitBuffer buffer = new NalUnitBuffer(4);
        for (int seq : new int[]{7, 5, 6}) {
            buffer.add(new NalUnit(new byte[]{(byte) seq}), seq);
        }
        NalUnit[] units = buffer.getUnits();
        assertEquals(3, units.length);
        assertEquals(5, units[0].data[0]);
        assertEquals(7, units[2].data[0]);
        // 5, 6, 7 has no gap. Adding 9 leaves 8 missing until 8 is added.
        assertTrue(buffer.isContiguous());
        buffer.add(new NalUnit(new byte[]{9}), 9);
        assertFalse(buffer.isContiguous());
        buffer.add(new NalUnit(new byte[]{8}), 8);
        assertEquals(4, buffer.getUnits().length);
        buffer.reset();
        assertEquals(0, buffer.getUnits().length);
    }

    @Test
    public void videoCallSendsRtpUntilTheCallEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SIPProvider.videoSocket.close();
        SwitchServer server = StandIns.startSwitch(app, StandIns.copyAccounts(), 1500);
        DatagramSocket endpoint = server.enableVideo();
        endpoint.setSoTimeout(5000);
        StandIns.login(app, "8801711000001", "secret1");
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
        // After the login, this broadcast tells the dialer service to start a call to the second
        // account.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startcall", "8801711000002"));
        DatagramPacket rtp = new DatagramPacket(new byte[2048], 2048);
        // Runs the main-looper work that the broadcast queued, so the call can start before the
        // blocking receive.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        endpoint.receive(rtp);
        // Payload type 99 shows the packet is the call's H.264 RTP.
        assertEquals(99, rtp.getData()[1] & 0x7F);
        // The socket is read once here, so the wait below watches the socket this call sent from;
        // the wait passes once that socket is closed.
        DatagramSocket videoSocket = SIPProvider.videoSocket;
        await(videoSocket::isClosed);
        service.destroy();
        server.close();
    }
}
