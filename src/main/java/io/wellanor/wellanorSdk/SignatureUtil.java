/*
 * Computes request signatures: sign runs HMAC-SHA256 over the data, keyed by the secret's UTF-8
 * bytes, and md5 digests a body. Both pass their raw digest through hex to get a lowercase hex
 * string. A missing algorithm is rethrown unchecked as IllegalStateException.
 */
package io.wellanor.wellanorSdk;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing: HMAC-SHA256 with the app secret and MD5 body hashes, both as lowercase hex.
 */
public final class SignatureUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private SignatureUtil() {
    }

    static String sign(String secret, String data) {
        return hex(hmacSha256(secret, data));
    }

    static String md5(String body) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(body.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmacSha256(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the secret's UTF-8 bytes, so a non-ASCII secret signs differently than it
            // would in another charset.
            mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        // Two characters per byte, so a 32-byte HMAC becomes 64 characters and an MD5 digest
        // becomes 32.
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff gives 0 to 255, so each byte yields exactly two digits, for example 10 as
            // 0a and -1 as ff.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
