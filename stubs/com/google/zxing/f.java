package com.google.zxing;

import com.google.zxing.common.b;

import java.util.Map;

/** Stand-in for zxing's writer interface under the name the app's writers call. */
public interface f {
    b a(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
            throws WriterException;
}
