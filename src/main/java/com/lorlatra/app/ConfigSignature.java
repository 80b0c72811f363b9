/*
 * Verifies a payload with SHA256withRSA against an RSA public key given as X.509-encoded bytes.
 */
package com.lorlatra.app;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks the remote config's SHA256withRSA signature against an X.509 RSA public key. */
final class ConfigSignature {
    /**
     * A malformed key throws, while a signature that does not match returns false.
     */
    static boolean verify(byte[] publicKey, byte[] payload, byte[] signature) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(key);
        check.update(payload);
        return check.verify(signature);
    }
}
