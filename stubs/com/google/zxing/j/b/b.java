package com.google.zxing.j.b;

import com.google.zxing.qrcode.encoder.ByteMatrix;

/** Stand-in for zxing's byte matrix under the names the app calls; hands on to ByteMatrix. */
public final class b {
    private final ByteMatrix matrix;

    public b(int width, int height) {
        matrix = new ByteMatrix(width, height);
    }

    public byte b(int x, int y) {
        return matrix.get(x, y);
    }

    public byte[][] c() {
        return matrix.getArray();
    }

    public int d() {
        return matrix.getHeight();
    }

    public int e() {
        return matrix.getWidth();
    }

    public void g(int x, int y, boolean value) {
        matrix.set(x, y, value);
    }
}
