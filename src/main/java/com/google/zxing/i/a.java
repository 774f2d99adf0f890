package com.google.zxing.i;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.b;
import com.google.zxing.f;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.c_2;
import com.google.zxing.pdf417.encoder.d_2;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Map;

public final class a implements f {

    /**
     * Adds margin on all four sides. For example, a 10-wide, 3-high matrix with margin 30 gives
     * 70x63.
     */
    private static b b(byte[][] matrix, int margin) {
        // The matrix must have at least one row; matrix[0] is read unchecked.
        int matrixWidth = matrix[0].length;
        int matrixHeight = matrix.length;
        int outputWidth = matrixWidth + 2 * margin;
        int outputHeight = matrixHeight + 2 * margin;
        b output = new b(outputWidth, outputHeight);
        output.a();
        // Rows are written bottom-up, so matrix row 0 lands on the last row above the bottom
        // margin.
        int y = output.d() - margin - 1;
        for (int row = 0; row < matrixHeight; row++) {
            byte[] rowArray = matrix[row];
            for(int x = 0; x < matrixWidth; x++) {
                if (rowArray[x] == 1) {
                    int x2 = x + margin;
                    output.f(x2, y);
                }
            }
            y--;
        }
        return output;
    }

    /**
     * Rotates clockwise: element [y][x] moves to [x][rows-1-y]. A 2x3 input becomes 3x2.
     */
    private static byte[][] c(byte[][] matrix) {
        byte[][] rotatedMatrix = (byte[][]) Array.newInstance(byte.class,new int[]{matrix[0].length, matrix.length});
        for (int y = 0; y < matrix.length; y++) {
            int rotatedX = matrix.length - y - 1;
            for (int x = 0; x < matrix[0].length; x++) {
                rotatedMatrix[x][rotatedX] = matrix[y][x];
            }
        }
        return rotatedMatrix;
    }

    @Override
    public b a(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {

        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got ".concat(String.valueOf(format)));
        }
        d_2 encoder = new d_2();
        // These defaults apply when no hints are given.
        int margin = 30;
        int errorCorrectionLevel = 2;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                // Hint values go through toString, so either a String or a typed value is
                // accepted. Unparsable values make valueOf or parseInt throw.
                encoder.d(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()).booleanValue());
            }
            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                encoder.e(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                c_2 dimensions = (c_2) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.f(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.g(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
            }
        }
        encoder.b(contents, errorCorrectionLevel);
        byte[][] originalScale = encoder.c().b(1, 4);
        boolean rotated = false;

        // Rotates when "taller than wide" differs between the request and the matrix. A square
        // request counts as not taller.
        if ((height > width) != (originalScale[0].length < originalScale.length)) {
            originalScale = c(originalScale);
            rotated = true;
        }

        // This is integer division, so a request smaller than the matrix gives scale 0 and takes
        // the unscaled branch.
        int scaleX = width / originalScale[0].length;
        int scaleY = height / originalScale.length;
        int scale;

        if (scaleX < scaleY) {
            scale = scaleX;
        } else {
            scale = scaleY;
        }

        if (scale > 1) {
            // scale << 2 is 4 * scale, keeping the same 1:4 ratio as the first call. For example,
            // scale 3 passes (3, 12).
            byte[][] scaledMatrix = encoder.c().b(scale, scale << 2);
            if (rotated) {
                scaledMatrix = c(scaledMatrix);
            }
            // The margin is added after scaling, so it is never multiplied.
            return b(scaledMatrix, margin);
        } else {
            return b(originalScale, margin);
        }
        
    }
}
