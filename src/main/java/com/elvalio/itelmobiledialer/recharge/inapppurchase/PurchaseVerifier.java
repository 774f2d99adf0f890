package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase payload against a fixed RSA public key with SHA1withRSA. Failures return
 * false, except for a missing algorithm, which throws.
 */
class PurchaseVerifier {

    /* Base64-encoded RSA public key used to verify purchase signatures. */
    private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmlqF47KkUMj8xyB9AnYrrtB7Z7y8Xog0tfZ//QlkcHMnViR5gi+yEa62lB47BcINvJ7qxnPqeXSrmdhaepCJ80mrARBvfsL03Xlb72Hfn/2Y/MzsE/dFZocEEAbyzHVDPeEE0Ku3e8k5bFdeKMnO0KTWEOh95Wow0UHK7Rl/e8I3mxwhkSznXZah2fzqUjQ/h+HOzFppqxj/moYYgcr6uDRxvYY8KGQOsV6fR91dVjdwNvuvna5G14TL6Y+drWXCnYzpc8M6KEoG9vB4WwG4jYHYO5G56cYSvO28LxWStt/nptHXVCuTO/+/2n22TlNbQLC7fVehqRPOP1GIEvVA1wIDAQAB";

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param signedData the signed string
     * @param signature  the Base64-encoded signature for the data
     * @return true if signature verifies, otherwise false
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        // An empty payload, key or signature is logged and falls through to return false.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64EncodedPublicKey) ||
                TextUtils.isEmpty(signature)) {
            Log.w("IABUtil/Security", "Purchase verification failed: missing data.");
        }
        else {
            try {
                PublicKey key = decodePublicKey(base64EncodedPublicKey);
                return verifySignature(key, signedData, signature).booleanValue();
            }
            catch (IOException ex) {
                Log.e("IABUtil/Security",
                        "Error generating PublicKey from encoded key: " + ex.getMessage());
            }
        }
        return false;
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @return PublicKey if the encoded key can be decoded into a public key
     */
    private static PublicKey decodePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey,
                    Base64.DEFAULT);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // X509EncodedKeySpec expects the key in DER SubjectPublicKeyInfo form.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

        }
        catch (NoSuchAlgorithmException ex) {
            // Java platforms are required to provide RSA, so its absence is treated as
            // unrecoverable.
            throw new RuntimeException(ex);
        }
        catch (InvalidKeySpecException ex) {
            String msg = "Invalid key specification: " + ex;
            Log.w("IABUtil/Security", msg);
            // Rethrown as IOException, so verifyPurchase logs it and returns false.
            throw new IOException(msg);
        }

    }

    /**
     * Verifies that the signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey  public key used for verification
     * @param signedData signed data
     * @param signature  Base64-encoded signature
     * @return true if the data and signature match
     */
    private static Boolean verifySignature(PublicKey publicKey,
                                           String signedData,
                                           String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e) {
            Log.w("IABUtil/Security", "Base64 decoding failed.");
            // A malformed Base64 signature yields false rather than an exception.
            return false;
        }
        try {
            // This must match the algorithm the signer used, or every check fails.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the default charset, which is UTF-8 on Android. The bytes must equal
            // those that were signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.w("IABUtil/Security", "Signature verification failed...");
                return false;
            }
            return true;
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        catch (InvalidKeyException e) {
            // This and the SignatureException case are logged and fall through to false.
            Log.e("IABUtil/Security", "Invalid key specification.");
        }
        catch (SignatureException e) {
            Log.e("IABUtil/Security", "Signature exception.");
        }
        return false;
    }
}
