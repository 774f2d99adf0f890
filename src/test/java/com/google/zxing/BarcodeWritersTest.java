/*
 * Checks the PDF417 and Data Matrix writers by encoding one fixed text and decoding the result
 * back with the library's readers. Each BitMatrix is drawn as black and white ARGB pixels and
 * binarized before it is decoded. Further checks cover the size, margins, orientation and shape
 * that hints produce. The last test checks that a wrong format, empty text or a negative size is
 * refused with IllegalArgumentException.
 */
package com.google.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.datamatrix.DataMatrixSymbolWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.pdf417.PDF417SymbolWriter;
import com.google.zxing.pdf417.encoder.Dimensions;

import org.junit.Test;

import java.util.Map;

public class BarcodeWritersTest {
    private static final String TEXT = "iTel 8801711000001 topup 25.00";

    private static BinaryBitmap bitmap(BitMatrix m) {
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Set modules become opaque black and clear ones opaque white, row by row.
                pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(m.getWidth(), m.getHeight(), pixels)));
    }

    private static String readPdf417(BitMatrix m) throws Exception {
        return new PDF417Reader().decode(bitmap(m)).getText();
    }

    private static BitMatrix pdf417(int width, int height, Map<EncodeHintType, ?> hints) throws Exception {
        return new PDF417SymbolWriter().encode(TEXT, BarcodeFormat.PDF_417, width, height, hints);
    }

    @SuppressWarnings("unchecked")
    private static <K> Map<K, Object> hints(Object... pairs) {
        Map<K, Object> hints = new java.util.HashMap<>();
        // Keys and values alternate. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            hints.put((K) pairs[i], pairs[i + 1]);
        }
        return hints;
    }

    @Test
    public void pdf417DecodesBackWithMarginsScaleAndRotation() throws Exception {
        // Sizes of 0 ask for the symbol's own size.
        BitMatrix plain = pdf417(0, 0, hints(EncodeHintType.MARGIN, 5));
        assertEquals(TEXT, readPdf417(plain));
        int[] box = plain.getEnclosingRectangle();
        // The enclosing rectangle's x is the left margin, and its width leaves out both 5-module
        // margins.
        assertEquals(5, box[0]);
        assertEquals(plain.getWidth() - 10, box[2]);

        BitMatrix scaled = pdf417(plain.getWidth() * 3, plain.getHeight() * 3, hints(EncodeHintType.MARGIN, 5));
        // Only the symbol is scaled, not the margin: a plain width of 100 would give 3 × 90 + 10 =
        // 280.
        assertEquals(3 * (plain.getWidth() - 10) + 10, scaled.getWidth());
        assertEquals(TEXT, readPdf417(scaled));

        assertTrue(plain.getWidth() > plain.getHeight());
        // Swapping the requested width and height makes the writer rotate the symbol, so its long
        // side becomes vertical.
        BitMatrix rotated = pdf417(plain.getHeight(), plain.getWidth(), hints(EncodeHintType.MARGIN, 5));
        assertTrue(rotated.getHeight() > rotated.getWidth());
        assertEquals(plain.getWidth(), rotated.getHeight());
    }

    @Test
    public void pdf417HintsShapeTheSymbol() throws Exception {
        // Dimensions takes the minimum and maximum columns, then the minimum and maximum rows, so
        // this fixes two data columns.
        BitMatrix twoColumns = pdf417(0, 0, hints(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(2, 2, 3, 90),
                EncodeHintType.MARGIN, 0));
        assertEquals(TEXT, readPdf417(twoColumns));
        BitMatrix fourColumns = pdf417(0, 0, hints(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(4, 4, 3, 90),
                EncodeHintType.MARGIN, 0));
        // Each extra PDF417 data column is 17 modules wide.
        assertEquals(2 * 17, fourColumns.getWidth() - twoColumns.getWidth());

        // A requested height of 1 and string-valued hints; the symbol must still decode.
        BitMatrix compact = pdf417(0, 1, hints(EncodeHintType.PDF417_COMPACT, "true", EncodeHintType.MARGIN, 0,
                EncodeHintType.PDF417_DIMENSIONS, new Dimensions(2, 2, 3, 90),
                EncodeHintType.PDF417_COMPACTION, "TEXT", EncodeHintType.CHARACTER_SET, "UTF-8",
                EncodeHintType.ERROR_CORRECTION, 4));
        assertEquals(TEXT, readPdf417(compact));
        // A compact symbol leaves out the right row indicator and most of the stop pattern.
        assertTrue(compact.getEnclosingRectangle()[2] < twoColumns.getEnclosingRectangle()[2]);
    }

    @Test
    public void dataMatrixDecodesBackAndHonoursShape() throws Exception {
        DataMatrixSymbolWriter writer = new DataMatrixSymbolWriter();
        // A request of 200 × 200 scales the symbol up to the requested width.
        BitMatrix square = writer.encode(TEXT, BarcodeFormat.DATA_MATRIX, 200, 200, null);
        assertEquals(200, square.getWidth());
        // PURE_BARCODE tells the reader the bitmap holds only an unrotated symbol.
        assertEquals(TEXT, new DataMatrixReader().decode(bitmap(square), hints(DecodeHintType.PURE_BARCODE, true)).getText());

        BitMatrix rectangle = writer.encode(TEXT, BarcodeFormat.DATA_MATRIX, 0, 0,
                hints(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE));
        assertTrue(rectangle.getWidth() > rectangle.getHeight());
        BitMatrix bounded = writer.encode("12", BarcodeFormat.DATA_MATRIX, 0, 0,
                hints(EncodeHintType.MIN_SIZE, new Dimension(20, 20)));
        assertTrue(bounded.getWidth() >= 20);
        // 10 × 10 is the smallest Data Matrix symbol, and "12" would fit in it without MIN_SIZE.
        assertFalse(bounded.getWidth() == 10);
    }

    @Test
    public void wrongFormatEmptyContentsAndNegativeSizeAreRefused() throws Exception {
        // Each case must throw IllegalArgumentException. fail throws an AssertionError, which the
        // catch below does not swallow.
        Runnable[] refused = {
            () -> call(() -> new PDF417SymbolWriter().encode(TEXT, BarcodeFormat.QR_CODE, 0, 0, null)),
            () -> call(() -> new DataMatrixSymbolWriter().encode(TEXT, BarcodeFormat.PDF_417, 0, 0, null)),
            () -> call(() -> new DataMatrixSymbolWriter().encode("", BarcodeFormat.DATA_MATRIX, 0, 0, null)),
            () -> call(() -> new DataMatrixSymbolWriter().encode(TEXT, BarcodeFormat.DATA_MATRIX, -1, 0, null)),
        };
        for (Runnable r : refused) {
            try {
                r.run();
                fail("accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * Like Runnable, but allowed to throw the checked WriterException.
     */
    interface Encode {
        Object run() throws WriterException;
    }

    /**
     * Turns WriterException into an AssertionError, so an encoding failure fails the test instead
     * of counting as a refusal.
     */
    private static void call(Encode encode) {
        try {
            encode.run();
        } catch (WriterException e) {
            throw new AssertionError(e);
        }
    }
}
