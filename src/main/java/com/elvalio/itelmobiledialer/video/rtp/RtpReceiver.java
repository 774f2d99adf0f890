/*
 * Reads RTP packets from the shared SIPProvider.videoSocket on a receiver thread. It parses the
 * timestamp, SSRC and sequence number into protected fields and passes each packet not seen
 * recently to the subclass's handlePayload. handlePayload reads those fields and isMarked from the
 * same buffer, so it must finish before the next receive. Subclasses call startPlayback once they
 * have frames; stopReceiving ends the loop and stops the player.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public abstract class RtpReceiver extends Thread {

    /**
     * startPlayback will not start the player while this equals "PAUSED".
     */
    public String state = "INITIAL";

    protected VideoPlayer player = null;
    protected DatagramPacket packet;
    /**
     * Stays -1 until the first packet, then keeps that packet's SSRC.
     */
    protected int ssrc = -1;
    protected long timestamp = -1;
    /**
     * -1 before the first packet, so the gap logging below skips it.
     */
    protected int seqNo = -1;
    protected int packetLength = -1;
    /**
     * Each receiver's own, so a new receiver does not keep a stopped one's thread running.
     */
    protected volatile boolean running = false;

    protected byte[] buffer = new byte[2048];

    protected int historySize = 50;
    /**
     * Ring indexed by seqNo % 50 that holds the last sequence number handled in each slot. Only
     * repeats within 50 numbers are caught; 7 and 57 share a slot.
     */
    protected int[] seqHistory = new int[historySize];

    public RtpReceiver() {
        running = false;
        // No sequence number is handled yet, so sequence number 0 is not taken for a duplicate.
        Arrays.fill(seqHistory, -1);
    }

    // RTP marker bit
    protected boolean isMarked() {
        // The marker is the top bit of the second header byte of the packet just received.
        return (buffer[1] & 0x80) != 0;
    }

    protected abstract void handlePayload(byte[] payload);

    @Override
    public void start() {
        this.running = true;
        Thread receiverThread = new Thread(this);
        receiverThread.start();
    }

    protected void startPlayback() {
        if (!VideoPlayer.playing && !state.equals("PAUSED")) {
            VideoPlayer.playing = true;
            player.prepare();
            player.play();
        }
    }

    public void stopReceiving() {
        this.running = false;
        this.interrupt();
        VideoPlayer.playing = false;
        player.stopPlayback();
    }


    @Override
    public void run() {

        packet = new DatagramPacket(buffer, buffer.length);

        try {
            if (SIPProvider.videoSocket == null || SIPProvider.videoSocket.isClosed()) {
                stopReceiving();
                return;
            }
            // A timeout of 200000 ms; a timeout is caught below and the loop keeps waiting.
            SIPProvider.videoSocket.setSoTimeout(200000);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        buffer = new byte[2048];
        while (running) {

            try {
                // Reset each time because receive shrinks the packet length to the last datagram's
                // size. Without it, a later, larger datagram would be truncated.
                packet.setData(buffer);
                packet.setLength(buffer.length);
                if (SIPProvider.videoSocket == null || SIPProvider.videoSocket.isClosed()) {
                    running = false;
                    break;
                }
                try {
                    SIPProvider.videoSocket.receive(packet);
                } catch (SocketException e) {
                    e.printStackTrace();
                    running = false;
                    break;
                }

                if (!running) break;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                continue;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }

            byte payload[] = packet.getData();
            packetLength = packet.getLength();
            if (packetLength == 0) continue;

            // RTP header: timestamp, SSRC and sequence number
            timestamp = (buffer[4] & 0xff) << 24 | (buffer[5] & 0xff) << 16
                    | (buffer[6] & 0xff) << 8 | (buffer[7] & 0xff);

            if (ssrc == -1) {
                ssrc = (buffer[8] & 0xff) << 24 | (buffer[9] & 0xff) << 16
                        | (buffer[10] & 0xff) << 8 | (buffer[11] & 0xff);
            }

            int lastSeq = seqNo;
            // Big-endian bytes 2–3, giving 0..65535; bytes 0x01,0x02 give 258.
            seqNo = (buffer[2] & 0xff) << 8 | (buffer[3] & 0xff);
            Log.d("RtpReceiver", "Last Sequence No: " + lastSeq + " current Seq no: " + seqNo);
            // lastSeq 10 and seqNo 13 log 11 and 12. A wrap to a smaller number logs nothing.
            for (int i = lastSeq + 1; i < seqNo; i++) {
                if (lastSeq == -1) break;
                Log.e("RtpReceiver", "Packet Missing! Sequence No: " + i);
            }

            if (running)
            {
                // skip packets whose sequence number was already handled
                if (seqHistory[seqNo % historySize] != seqNo) {
                    handlePayload(payload);
                    // The number is recorded after handling, so a repeat of it is skipped later.
                    seqHistory[seqNo % historySize] = seqNo;
                }
            }
        }
    }
}
