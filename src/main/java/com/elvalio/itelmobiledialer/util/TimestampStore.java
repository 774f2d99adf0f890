package com.elvalio.itelmobiledialer.util;

/**
 * The video packetizer's timestamp base, kept across a stop so that a resumed packetizer continues
 * the RTP timestamps; -1 while none was saved.
 */
public class TimestampStore {
    /**
     * Volatile so a value saved on one thread is seen by the thread resuming.
     */
    public static volatile long savedTimestamp = -1;
    public static volatile boolean resumable = false;
}
