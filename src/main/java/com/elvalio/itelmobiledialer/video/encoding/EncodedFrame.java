package com.elvalio.itelmobiledialer.video.encoding;

import java.util.Arrays;

/**
 * One H.263 RTP payload (RFC 4629) without its headers. For a packet that starts a picture, parse()
 * puts back the two zero bytes of the picture start code that the payload omits and reads the
 * picture header; finish() marks the frame's last packet.
 */
public class EncodedFrame {
    public byte[] data;
    public int width;
    public int height;
    public boolean last;

    public EncodedFrame(byte[] payload, int offset, int length) {
        // A copy, so the caller may reuse the packet buffer.
        data = Arrays.copyOfRange(payload, offset, offset + length);
    }

    /**
     * Call once per picture-starting payload; each call prepends another two zero bytes.
     */
    public void parse() {
        byte[] restored = new byte[data.length + 2];
        System.arraycopy(data, 0, restored, 2, data.length);
        data = restored;
        int[] size = pictureSize(data, 0);
        if (size != null) {
            width = size[0];
            height = size[1];
        }
    }

    public void finish() {
        last = true;
    }

    /**
     * Width and height from the picture header at offset: the 22-bit start code, the 8-bit
     * temporal reference, then PTYPE whose bits 6 to 8 give the source format; null when there is
     * no start code or the format has no fixed size.
     */
    public static int[] pictureSize(byte[] data, int offset) {
        // Needs five bytes: 16 zero bits, then the start code's last six bits 100000.
        if (data.length - offset < 5 || data[offset] != 0 || data[offset + 1] != 0
                || (data[offset + 2] & 0xFC) != 0x80) {
            return null;
        }
        long bits = 0;
        for (int i = 0; i < 5; i++) {
            // Big-endian: the first byte ends up in bits 39 to 32.
            bits = bits << 8 | (data[offset + i] & 0xFF);
        }
        // 40 bits: PSC 22, TR 8, then PTYPE bits 1-10; the source format is PTYPE bits 6-8.
        int format = (int) (bits >> 2) & 0x7;
        // Standard source formats: sub-QCIF, QCIF, CIF, 4CIF, 16CIF. Example: format 2 gives 176
        // by 144.
        switch (format) {
            case 1: return new int[]{128, 96};
            case 2: return new int[]{176, 144};
            case 3: return new int[]{352, 288};
            case 4: return new int[]{704, 576};
            case 5: return new int[]{1408, 1152};
            default: return null;
        }
    }
}
