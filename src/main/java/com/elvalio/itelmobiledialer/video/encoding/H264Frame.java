package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One encoded H.264 NAL unit from the camera's encoder, with its capture time in milliseconds;
 * ffmpeg units come already cut to size and carry their own marker.
 */
public class H264Frame {
    public byte[] data;
    /**
     * Capture time in milliseconds, not in RTP clock units.
     */
    public long timestamp;
    public boolean marked;
    public boolean ffmpeg;
}
