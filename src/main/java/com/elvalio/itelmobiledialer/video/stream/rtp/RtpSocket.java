/*
 * Builds RTP packets in one reusable buffer whose fixed header fields are filled once in the
 * constructor. Callers set marker, timestamp and sequence number before each send. Packets leave
 * through SIPProvider's shared video socket.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

public class RtpSocket {

    private DatagramSocket socket;
    private byte[] buffer;
    private short sequenceNumber;
    private int ssrc;

    public RtpSocket() throws SocketException {
        socket = new DatagramSocket();
        buffer = new byte[1120];
        sequenceNumber = 0;
        ssrc = new Random().nextInt();

        //1 byte
        //version(2) + padding(1) + extension(1) + csrc count(4)
        //version: 10, padding: 0, extension: 0, csrc count: 0000
        buffer[0] = (byte) Integer.parseInt("10000000", 2);

        //2 byte
        //marker(1) + payload(7)
        //PT: 99
        buffer[1] = (byte) 99;
        // 99 already contains every bit of 96, so the payload type stays 99.
        buffer[1] |= 0x7F & (96 << 0);

        // A random SSRC, written big-endian into header bytes 8 to 11.
        buffer[8] = (byte) (ssrc >> 24 & 0xFF);
        buffer[9] = (byte) (ssrc >> 16 & 0xFF);
        buffer[10] = (byte) (ssrc >> 8 & 0xFF);
        buffer[11] = (byte) (ssrc & 0xFF);
    }

    public void close() {
        socket.close();
    }

    public static final int RTP_HEADER_LENGTH = 12;

    public byte[] getBuffer() {
        return buffer;
    }

    public void setMarker() {
        buffer[1] |= 0x80 & (1 << 7);
    }

    public void sendPacket(int length) {
        DatagramPacket packet = new DatagramPacket(buffer, length);
        packet.setSocketAddress(SIPProvider.videoRemoteAddress);
        try {

            // If the shared socket is null or closed, the packet is skipped without error.
            if (SIPProvider.videoSocket != null && !SIPProvider.videoSocket.isClosed()) {
                SIPProvider.videoSocket.send(packet);
                Log.d("RTPSocket", "LocalVideoSocket: " + SIPProvider.videoSocket.getLocalSocketAddress());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the marker after every send means only packets whose sender called setMarker
        // carry it.
        buffer[1] &= ~(1 << 7);
    }

    int lastTimestamp;

    public void writeSequenceNumber() {
        buffer[2] = (byte) (sequenceNumber >> 8 & 0xFF);
        buffer[3] = (byte) (sequenceNumber & 0xFF);
        // As a short, this steps from 32767 to -32768, but the bytes written still go from 0x7FFF
        // to 0x8000, so the 16-bit field wraps.
        ++sequenceNumber;
    }

    public void setTimestamp(long timestamp) {
        // The int cast keeps the low 32 bits, so the RTP timestamp wraps modulo 2^32.
        int low = (int) (timestamp & 0xFFFFFFFF);
        lastTimestamp = low;
        buffer[4] = (byte) (low >> 3 * 8 & 0xFF);
        buffer[5] = (byte) (low >> 2 * 8 & 0xFF);
        buffer[6] = (byte) (low >> 1 * 8 & 0xFF);
        buffer[7] = (byte) (low & 0xFF);
    }


}
