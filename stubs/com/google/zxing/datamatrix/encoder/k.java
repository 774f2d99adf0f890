package com.google.zxing.datamatrix.encoder;

import com.google.zxing.a;

/**
 * Stand-in for zxing's Data Matrix symbol lookup under the names the app calls; d and e are the
 * width and height of one data region.
 */
public final class k {
    final SymbolInfo info;
    public final int d;
    public final int e;

    private k(SymbolInfo info) {
        this.info = info;
        d = info.matrixWidth;
        e = info.matrixHeight;
    }

    public static k l(int dataCodewords, SymbolShapeHint shape, a minSize, a maxSize, boolean fail) {
        SymbolInfo info = SymbolInfo.lookup(dataCodewords, shape,
                minSize == null ? null : minSize.dimension, maxSize == null ? null : maxSize.dimension, fail);
        return info == null ? null : new k(info);
    }

    /** Data width, without the region edges. */
    public int h() {
        return info.getSymbolDataWidth();
    }

    public int g() {
        return info.getSymbolDataHeight();
    }

    /** Whole symbol width, with the region edges. */
    public int j() {
        return info.getSymbolWidth();
    }

    public int i() {
        return info.getSymbolHeight();
    }
}
