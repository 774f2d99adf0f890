package com.elvalio.itelmobiledialer.video.encoding;

/** One NAL unit's bytes. */
public class NalUnit {
    public final byte[] data;

    /**
     * Keeps the array given, so later changes to it show here.
     */
    public NalUnit(byte[] data) {
        this.data = data;
    }
}
