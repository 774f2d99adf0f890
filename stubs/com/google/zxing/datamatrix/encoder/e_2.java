package com.google.zxing.datamatrix.encoder;

/** Stand-in for zxing's Data Matrix module placement under the names the app calls. */
public final class e_2 extends DefaultPlacement {
    public e_2(String codewords, int numcols, int numrows) {
        super(codewords, numcols, numrows);
    }

    public void d() {
        place();
    }

    public boolean a(int col, int row) {
        return getBit(col, row);
    }
}
