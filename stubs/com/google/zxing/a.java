package com.google.zxing;

/** Stand-in for a size hint (MIN_SIZE, MAX_SIZE) under the name the app calls; hands on to zxing's Dimension. */
public final class a {
    public final Dimension dimension;

    public a(int width, int height) {
        dimension = new Dimension(width, height);
    }
}
