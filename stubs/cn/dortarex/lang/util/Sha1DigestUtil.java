/*
 * Stand-in for Sha1DigestUtil of the maker's utility library, which cannot be had here:
 * only the member this project calls.
 */
package cn.dortarex.lang.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class Sha1DigestUtil {

    private Sha1DigestUtil() {
    }

    /**
     * SHA-1 of the bytes, as lower-case hex.
     */
    public static String shaHex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
