package com.google.zxing.pdf417.encoder;

import com.google.zxing.WriterException;

import java.nio.charset.Charset;

/** Stand-in for zxing's PDF417 encoder under the names the app calls; hands on to PDF417. */
public final class d_2 {
    private final PDF417 encoder = new PDF417();

    /** The encoded symbol; b(xScale, yScale) gives it scaled, one byte a module. */
    public static final class Matrix {
        private final BarcodeMatrix matrix;

        Matrix(BarcodeMatrix matrix) {
            this.matrix = matrix;
        }

        public byte[][] b(int xScale, int yScale) {
            return matrix.getScaledMatrix(xScale, yScale);
        }
    }

    public void b(String contents, int errorCorrectionLevel) throws WriterException {
        encoder.generateBarcodeLogic(contents, errorCorrectionLevel);
    }

    public Matrix c() {
        return new Matrix(encoder.getBarcodeMatrix());
    }

    public void d(boolean compact) {
        encoder.setCompact(compact);
    }

    public void e(Compaction compaction) {
        encoder.setCompaction(compaction);
    }

    public void f(int maxCols, int minCols, int maxRows, int minRows) {
        encoder.setDimensions(maxCols, minCols, maxRows, minRows);
    }

    public void g(Charset encoding) {
        encoder.setEncoding(encoding);
    }
}
