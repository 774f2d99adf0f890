/*
 * Renders text as a PDF417 barcode in a BitMatrix. encode reads optional hints for compact mode,
 * compaction, dimensions, margin (default 30), error-correction level (default 2) and charset,
 * then runs the PDF417 encoder. It takes the matrix at x scale 1 and y scale 4 and turns it a
 * quarter when its orientation does not match the requested one. It picks the largest whole scale
 * that fits both sides and, if above 1, builds the matrix again at that scale.
 * bitMatrixFromBitArray then adds the margin.
 */
package com.google.zxing.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

public final class PDF417SymbolWriter implements Writer {

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    /**
     * Output is the matrix plus margin on every side; rows are written bottom-up, so with 3 rows
     * and margin 2 the height is 7, row 0 lands at y 4 and row 2 at y 2.
     */
    private static BitMatrix bitMatrixFromBitArray(byte[][] matrix, int margin) {
        int matrixWidth = matrix[0].length;
        int matrixHeight = matrix.length;
        int outputWidth = matrixWidth + 2 * margin;
        int outputHeight = matrixHeight + 2 * margin;
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);
        output.clear();
        int y = output.getHeight() - margin - 1;
        for (int row = 0; row < matrixHeight; row++) {
            byte[] rowArray = matrix[row];
            for(int x = 0; x < matrixWidth; x++) {
                if (rowArray[x] == 1) {
                    output.set(x + margin, y);
                }
            }
            y--;
        }
        return output;
    }

    /**
     * Swaps the dimensions and moves [y][x] to [x][rows - y - 1]; in a 2-row matrix, [0][0] moves
     * to [0][1].
     */
    private static byte[][] rotateArray(byte[][] matrix) {
        byte[][] rotatedMatrix = new byte[matrix[0].length][matrix.length];
        for (int y = 0; y < matrix.length; y++) {
            int rotatedX = matrix.length - y - 1;
            for (int x = 0; x < matrix[0].length; x++) {
                rotatedMatrix[x][rotatedX] = matrix[y][x];
            }
        }
        return rotatedMatrix;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {

        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        PDF417 encoder = new PDF417();
        int margin = 30;
        int errorCorrectionLevel = 2;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                encoder.setCompact(Boolean.parseBoolean(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
            }
        }
        encoder.generateBarcodeLogic(contents, errorCorrectionLevel);
        byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotated = false;

        // Rotates when a taller-than-wide request meets a wider-than-tall matrix, or the reverse:
        // width 200, height 400 and a matrix 100 wide, 20 tall gives true != false.
        if ((height > width) != (originalScale[0].length < originalScale.length)) {
            originalScale = rotateArray(originalScale);
            rotated = true;
        }

        // Integer division per axis, keeping the smaller: after that rotation 200 / 20 = 10 and
        // 400 / 100 = 4, so scale is 4.
        int scaleX = width / originalScale[0].length;
        int scaleY = height / originalScale.length;
        int scale;

        if (scaleX < scaleY) {
            scale = scaleX;
        } else {
            scale = scaleY;
        }

        if (scale > 1) {
            // scale << 2 keeps the 1:4 cell ratio, so scale 4 gives y scale 16; the encoder's
            // matrix is unrotated, so it is turned again here.
            byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
            if (rotated) {
                scaledMatrix = rotateArray(scaledMatrix);
            }
            return bitMatrixFromBitArray(scaledMatrix, margin);
        } else {
            // Scale 0 or 1 keeps the 1:4 matrix, so the output can be larger than the requested
            // size.
            return bitMatrixFromBitArray(originalScale, margin);
        }
        
    }
}
