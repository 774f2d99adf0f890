package com.elvalio.itelmobiledialer.video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.util.TreeMap;

/**
 * Collects one frame's payloads, at most capacity, in RTP sequence order; a new RTP timestamp
 * starts a new frame and drops the unfinished one.
 */
public class PacketBuffer {
    private final int capacity;
    private final TreeMap<Integer, EncodedFrame> packets = new TreeMap<>();
    /**
     * -1 means no frame yet, so the first non-negative timestamp always starts a new frame.
     */
    private long timestamp = -1;
    private byte[] assembled;

    public PacketBuffer(int capacity) {
        this.capacity = capacity;
    }

    public void setTimestamp(long timestamp) {
        // The same timestamp keeps collecting into the current frame.
        if (timestamp != this.timestamp) {
            packets.clear();
            this.timestamp = timestamp;
        }
    }

    public void add(EncodedFrame frame, int seqNo) {
        // Beyond capacity new payloads are dropped; a repeated sequence number replaces the
        // earlier payload without using up capacity.
        if (packets.size() < capacity) {
            packets.put(seqNo, frame);
        }
    }

    /** The payloads joined in sequence order. */
    public byte[] getBytes() {
        int length = 0;
        // Example: payloads of 3 and 5 bytes give an 8-byte frame; no packets give an empty array.
        for (EncodedFrame frame : packets.values()) {
            length += frame.data.length;
        }
        // Kept until release(), so the caller may hold the array meanwhile.
        assembled = new byte[length];
        int at = 0;
        for (EncodedFrame frame : packets.values()) {
            System.arraycopy(frame.data, 0, assembled, at, frame.data.length);
            at += frame.data.length;
        }
        return assembled;
    }

    public void clear() {
        packets.clear();
    }

    /** Lets go of the last joined frame. */
    public void release() {
        assembled = null;
    }
}
