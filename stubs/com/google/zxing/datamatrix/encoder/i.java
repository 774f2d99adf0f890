package com.google.zxing.datamatrix.encoder;

/** Stand-in for zxing's Data Matrix error correction under the name the app calls. */
public final class i {
    public static String b(String codewords, k symbol) {
        return ErrorCorrection.encodeECC200(codewords, symbol.info);
    }
}
