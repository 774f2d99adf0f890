package com.google.zxing.pdf417.encoder;

/** Stand-in for the PDF417_DIMENSIONS hint under the name the app calls: bounds on columns and rows. */
public final class c_2 {
    private final int minCols;
    private final int maxCols;
    private final int minRows;
    private final int maxRows;

    public c_2(int minCols, int maxCols, int minRows, int maxRows) {
        this.minCols = minCols;
        this.maxCols = maxCols;
        this.minRows = minRows;
        this.maxRows = maxRows;
    }

    public int getMinCols() {
        return minCols;
    }

    public int getMaxCols() {
        return maxCols;
    }

    public int getMinRows() {
        return minRows;
    }

    public int getMaxRows() {
        return maxRows;
    }
}
