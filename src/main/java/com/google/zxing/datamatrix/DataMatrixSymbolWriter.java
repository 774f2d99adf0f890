package com.google.zxing.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.util.Map;

/**
 * Encodes only DATA_MATRIX. The symbol gets an edge pattern around each data region, then is
 * scaled by a whole-number multiple and centred in the requested size.
 */
public final class DataMatrixSymbolWriter implements Writer {

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        // Passing null hints means no shape, min size or max size is requested.
        return encode(contents, format, width, height, null);
    }

    /**
     * 
     * @param contents The contents to encode in the barcode
     * @param format The barcode format to generate
     * @param width The preferred width in pixels
     * @param height The preferred height in pixels
     * @param hints Additional parameters to supply to the encoder
     */
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {

        // Empty contents are rejected before the format is checked.
        if (contents.isEmpty()) {
            // Null contents throw a NullPointerException here instead.
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }

        // Zero is allowed. A size smaller than the symbol falls into the unscaled branch further
        // down.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' + height);
        }

        // Defaults are no forced shape and no size bounds. A hint key that maps to null keeps the
        // default.
        SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
        Dimension minSize = null;
        Dimension maxSize = null;
        if (hints != null) {
            SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }
            Dimension requestedMinSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
            if (requestedMinSize != null) {
                minSize = requestedMinSize;
            }
            Dimension requestedMaxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
            if (requestedMaxSize != null) {
                maxSize = requestedMaxSize;
            }
        }

        // The same shape and size bounds go to both the encoder and the lookup, so the chosen
        // symbol fits the encoded codewords.
        String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);

        SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shape, minSize, maxSize, true);

        String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);

        // Placement covers only the data area. Edge patterns are added afterwards.
        DefaultPlacement placement = new DefaultPlacement(codewords, symbolInfo.getSymbolDataWidth(),
                            symbolInfo.getSymbolDataHeight());
        placement.place();

        // Copy the symbol data into a matrix, adding the edge patterns of each region
        int symbolWidth = symbolInfo.getSymbolDataWidth();
        int symbolHeight = symbolInfo.getSymbolDataHeight();
        // The matrix uses the full symbol size, which includes the edge rows and columns around
        // each region.
        ByteMatrix matrix = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());

        // matrixY runs ahead of y because edge rows are inserted between data rows.
        int matrixY = 0;

        for (int y = 0; y < symbolHeight; y++) {
            // Fill the top edge with alternate 0 / 1
            int matrixX;
            // A top edge row spans the whole matrix width before every symbolInfo.matrixHeight data
            // rows, alternating set and clear from column 0.
            if ((y % symbolInfo.matrixHeight) == 0) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    matrix.set(matrixX, matrixY, (x % 2) == 0);
                    matrixX++;
                }
                matrixY++;
            }
            matrixX = 0;
            // With symbolInfo.matrixWidth = 10 and symbolWidth = 20, one row writes 1+10+1 + 1+10+1
            // = 24 cells: a set cell before each block and an alternating cell after it.
            for (int x = 0; x < symbolWidth; x++) {
                // Fill the left edge with full 1
                if ((x % symbolInfo.matrixWidth) == 0) {
                    matrix.set(matrixX, matrixY, true);
                    matrixX++;
                }
                // Bits representing the symbol data
                matrix.set(matrixX, matrixY, placement.getBit(x, y));
                matrixX++;
                // Fill the right edge with alternate 0 / 1
                if ((x % symbolInfo.matrixWidth) == symbolInfo.matrixWidth - 1) {
                    // This follows the data row's parity, so the right edge alternates down the
                    // column.
                    matrix.set(matrixX, matrixY, (y % 2) == 0);
                    matrixX++;
                }
            }
            matrixY++;
            // Fill the bottom edge with full 1
            if ((y % symbolInfo.matrixHeight) == symbolInfo.matrixHeight - 1) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    matrix.set(matrixX, matrixY, true);
                    matrixX++;
                }
                matrixY++;
            }
        }

        // Scale the matrix into the requested size, centred
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // Taking the maximum keeps multiple at 1 or more.
        int outputWidth = Math.max(width, matrixWidth);
        int outputHeight = Math.max(height, matrixHeight);

        // Example: a 24x24 matrix into 100x80 gives multiple min(4,3) = 3, leftPadding (100-72)/2
        // = 14 and topPadding (80-72)/2 = 4.
        int multiple = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
        int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
        int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;

        BitMatrix output;

        // Here one output dimension equals the matrix dimension, so multiple is 1. The output is
        // the bare matrix with no padding.
        if (height < matrixHeight || width < matrixWidth) {
            output = new BitMatrix(matrixWidth, matrixHeight);
            output.clear();
            leftPadding = 0;
            topPadding = 0;
        } else {
            // The requested size is kept, and the padding centres the scaled symbol in it.
            output = new BitMatrix(width, height);
            output.clear();
        }

        // matX walks matrix rows and y walks matrix columns.
        for (int matX = 0, outY = topPadding; matX < matrixHeight; matX++, outY += multiple) {
            for (int y = 0, outX = leftPadding; y < matrixWidth; y++, outX += multiple) {
                // Only set cells are written. Every other cell keeps the state left by
                // output.clear().
                if (matrix.get(y, matX) == 1) {
                    // Each matrix cell becomes a multiple by multiple block of output pixels.
                    output.setRegion(outX, outY, multiple, multiple);
                }
            }
        }

        return output;
    }
    
}
