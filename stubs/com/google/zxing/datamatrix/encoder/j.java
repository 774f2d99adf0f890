package com.google.zxing.datamatrix.encoder;

import com.google.zxing.a;

/** Stand-in for zxing's Data Matrix high-level encoder under the name the app calls. */
public final class j {
    public static String a(String contents, SymbolShapeHint shape, a minSize, a maxSize) {
        return HighLevelEncoder.encodeHighLevel(contents, shape,
                minSize == null ? null : minSize.dimension, maxSize == null ? null : maxSize.dimension);
    }
}
