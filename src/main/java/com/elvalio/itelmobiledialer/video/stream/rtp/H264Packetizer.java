/*
 * Sends H.264 frames from a blocking queue as RTP packets, working directly in the RtpSocket's
 * shared header buffer. run fixes a start time and then loops on the queue. Frames flagged ffmpeg
 * go out whole, and the marker is set only when the frame asks for it. Other frames go out whole
 * if shorter than maxPayloadSize, or else as FU-A fragments. Each path writes timestamp, sequence
 * number and marker before sendPacket, which clears the marker again.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.TimestampStore;
import com.elvalio.itelmobiledialer.video.encoding.H264Frame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public class H264Packetizer extends Packetizer {

    /**
     * Largest fragment payload: with the 12-byte header and 2 FU bytes, a full fragment fills 1100
     * of the socket's 1120-byte buffer.
     */
    private int maxPayloadSize = 1086;


    /**
     * Length of the current frame, set by run before any send method reads it.
     */
    private int length;


    public H264Packetizer(BlockingQueue<H264Frame> bq) throws SocketException {
        super(bq);

    }


    private void sendSingleNalu(byte[] nal, long timestamp) {
        Log.d("H264Packetizer", "Sending single NALU " + String.format("%02X ", nal[0])
                + " length: " + nal.length);
        System.arraycopy(nal, 0, buffer, RtpSocket.RTP_HEADER_LENGTH, length);
        socket.setMarker();
        // Milliseconds since the start time, multiplied by 90, give ticks of the 90 kHz RTP video
        // clock; for example, 40 ms becomes 3600.
        socket.setTimestamp((timestamp - this.timestamp) * 90);//check *90
        socket.writeSequenceNumber();
        socket.sendPacket(RtpSocket.RTP_HEADER_LENGTH + length);
    }

    private void sendFragmentedNalu(byte[] nal, long timestamp) {
        Log.d("H264Packetizer", "Sending single FragmentedNALU " + String.format("%02X ", nal[0]) + " length: " + nal.length);

        byte type = nal[0];


        // The NAL header byte is not copied, because its bits travel in the two FU bytes. For
        // example, a length of 2500 leaves 2499 bytes, sent as 3 fragments of 1086, 1086 and 327.
        int payloadLength = length - 1;
        int fragmentCount = (payloadLength + maxPayloadSize - 1) / maxPayloadSize;//integer round up

        socket.setTimestamp((timestamp - this.timestamp) * 90);//check *90

        // FU indicator: type 28, combined with the forbidden and NRI bits of the NAL header.
        buffer[RtpSocket.RTP_HEADER_LENGTH] = (byte) (28 | (type & 0xE0));

        int fragmentPayloadSize;
        for (int i = 0; i < fragmentCount; i++) {//sending multiple fragments for single package
            if (payloadLength - i * maxPayloadSize > maxPayloadSize)
                fragmentPayloadSize = maxPayloadSize;
            else
                fragmentPayloadSize = payloadLength - i * maxPayloadSize;

            // FU header: the start bit is set on the first fragment and the end bit on the last,
            // followed by the original NAL type.
            buffer[RtpSocket.RTP_HEADER_LENGTH + 1] = (byte) ((i == 0 ? 1 : 0) << 7 | (i == fragmentCount - 1 ? 1 : 0) << 6 | (type & 0x1f));
            System.arraycopy(nal, i * maxPayloadSize + 1, buffer, RtpSocket.RTP_HEADER_LENGTH + 2, fragmentPayloadSize);

            // Only the last fragment marks the end of the frame.
            if (i == fragmentCount - 1) socket.setMarker();
            socket.writeSequenceNumber();
            socket.sendPacket(RtpSocket.RTP_HEADER_LENGTH + 2 + fragmentPayloadSize);//single packet.
        }

    }

    private void sendFfmpegNalu(byte[] nal, long timestamp, boolean isPacketMarked) {
        Log.d("H264Packetizer", "Sending single FFMPEGSingleNALU " + String.format("%02X ", nal[0])
                + " length: " + nal.length);
        System.arraycopy(nal, 0, buffer, RtpSocket.RTP_HEADER_LENGTH, length);
        if (isPacketMarked) socket.setMarker();
        socket.setTimestamp((timestamp - this.timestamp) * 90);//check *90
        socket.writeSequenceNumber();
        socket.sendPacket(RtpSocket.RTP_HEADER_LENGTH + length);
    }


    @Override
    public synchronized void run() {
        try {

            // Reusing the saved start time keeps timestamps continuous across a restart. Clearing
            // resumable makes the next start use a fresh time.
            if (TimestampStore.resumable && TimestampStore.savedTimestamp != -1) { //check state and old timestamp present
                Log.i("H264Packetizer", "resuming packetizer with old timetamp");
                this.timestamp = TimestampStore.savedTimestamp;
                TimestampStore.resumable = false;
            } else {
                Log.i("H264Packetizer", "starting packetizer with new timetamp");
                TimestampStore.savedTimestamp = this.timestamp = System.currentTimeMillis();
            }

            running = true;

            while (running) {
                H264Frame frame = frameQueue.take();
                if (frame.data == null) continue;
                length = frame.data.length;
                if (length < 0) {
                    break;
                }


                if (frame.ffmpeg) {
                    Log.i("FFMPEG_ENCODER", "sending frame type: " + (frame.data[0] & 0x1f) + " isPacketMarked: " + frame.marked);
                    sendFfmpegNalu(frame.data, frame.timestamp, frame.marked);
                } else {
                    byte type = frame.data[0];
                    type &= 0x1f;
                    if (length < maxPayloadSize) {
                        sendSingleNalu(frame.data, frame.timestamp);
                    } else {
                        sendFragmentedNalu(frame.data, frame.timestamp);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
