package com.elvalio.itelmobiledialer.video.player;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.util.Arrays;

import standin.VideoDecoder;

/**
 * One H.263 frame on its way to the screen: decode() reads its picture header and hands it to the
 * device's video decoder.
 */
public class FrameDecoder {
    public final byte[] data;
    public Bitmap picture;

    /** A frame from a payload that omits startCodeBytes' missing zero bytes of the start code. */
    public FrameDecoder(byte[] payload, int offset, int length, int startCodeBytes) {
        // startCodeBytes must be 0 to 2; 0 prepends two zero bytes, 2 copies as is.
        int missing = 2 - startCodeBytes;
        data = new byte[missing + length];
        System.arraycopy(payload, offset, data, missing, length);
    }

    /** A frame that begins at offset with its whole start code. */
    public FrameDecoder(byte[] frame, int offset) {
        data = Arrays.copyOfRange(frame, offset, frame.length);
    }

    /** False when the frame has no readable picture header. */
    public boolean decode() {
        // Null means the frame is never given to the decoder and picture stays null.
        int[] size = EncodedFrame.pictureSize(data, 0);
        if (size == null) {
            return false;
        }
        picture = VideoDecoder.decode(data, size[0], size[1]);
        return true;
    }
}
