/*
 * Hashes text with MD5 and writes the 16-byte digest as 32 lower-case hex digits.
 */
package lanmebex.lanmebex.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The lower-case hex MD5 of a text's UTF-8 bytes.
 */
public class MD5EncodeHelper {

    public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Masking gives 0 to 255 and "%02x" pads to two digits, so byte -1 becomes "ff" and
            // byte 10 becomes "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static String md5(String text) {
        try {
            return MD5(text);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 are always present on Java platforms, so this wrapper spares callers
            // the checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
