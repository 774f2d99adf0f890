package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;
import com.elvalio.itelmobiledialer.video.player.FrameDecoder;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Receives H.263 RTP video: buffers each frame's packets until the marker bit, then decodes the
 * frame and hands it to the player.
 */
public class H263Receiver extends RtpReceiver {

    private FrameDecoder frameDecoder = null;
    private EncodedFrame encodedFrame = null;
    private int bufferSize = 400;
    private PacketBuffer packetBuffer = null;

    public H263Receiver(VideoPlayer player) {
        this.player = player;
        packetBuffer = new PacketBuffer(bufferSize);
    }

    @Override
    protected void handlePayload(byte[] payload) {
        Log.d("ProcessData", "H263+");
        packetBuffer.setTimestamp(timestamp);
        if (packetLength < 14) {
            return; // discard packets shorter than the 12 byte RTP header plus the 2 byte H.263 header
        }

        // P bit is bit 2 of the first H.263 payload header byte at offset 12; for example, 0x04
        // gives 1.
        int pBit = (payload[12] & 0x04) >> 2;
        if (pBit == 1) {//P=1
            if (!isMarked()) {
                // The data after the 12 byte RTP header and 2 byte H.263 header spans packetLength
                // - 14 bytes.
                encodedFrame = new EncodedFrame(payload, 14, packetLength - 14);
                encodedFrame.parse();
                packetBuffer.add(encodedFrame, seqNo);
                return;
            } else {
                // With P=1 and the marker set, only this packet is decoded; the buffered packets
                // are dropped, so they do not run into the next frame.
                packetBuffer.clear();
                frameDecoder = new FrameDecoder(payload, 14, packetLength - 14, 0);
                frameDecoder.decode();
            }
        } else {
            encodedFrame = new EncodedFrame(payload, 14, packetLength - 14);
            if (!isMarked()) {
                packetBuffer.add(encodedFrame, seqNo);
                return;
            } else {
                encodedFrame.finish();
                packetBuffer.add(encodedFrame, seqNo);
            }

            // the marker bit ends the frame: decode everything buffered so far
            frameDecoder = new FrameDecoder(packetBuffer.getBytes(), 0);
            // The buffer is cleared once its bytes are taken, so the next frame starts empty;
            // release follows decoding.
            packetBuffer.clear();
            frameDecoder.decode();
            packetBuffer.release();
        }
        if (frameDecoder != null) {
            player.addFrame(frameDecoder);
        }

        // Playback starts after the first decoded frame reaches the player.
        if (!VideoPlayer.playing) {
            startPlayback();
        }
    }
}
