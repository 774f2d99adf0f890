package com.google.zxing.common;

/** Stand-in for zxing's bit matrix under the name the app calls; hands on to BitMatrix. */
public final class b {
    public final BitMatrix matrix;

    public b(int width, int height) {
        matrix = new BitMatrix(width, height);
    }

    /** Clears every bit. */
    public void a() {
        matrix.clear();
    }

    public int d() {
        return matrix.getHeight();
    }

    public void f(int x, int y) {
        matrix.set(x, y);
    }

    public void g(int left, int top, int width, int height) {
        matrix.setRegion(left, top, width, height);
    }
}
