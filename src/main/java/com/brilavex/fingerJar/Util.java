/*
 * Converts hex text to bytes for the fingerprint code and passes hex formatting on to SSUtil.
 */
package com.brilavex.fingerJar;

import com.brilavex.tool.SSUtil;

/**
 * Hex and buffer helpers of the fingerprint code.
 */
public class Util {

    /**
     * Decodes the hex string into dst and returns the count of bytes decoded.
     */
    public static int HexString2Bytes(String src, byte[] dst) {
        // Decodes as many pairs as fit in dst and ignores an odd last character: "ABC" into a
        // one-byte dst gives 0xAB and returns 1. A non-hex pair throws NumberFormatException.
        int len = Math.min(src.length() / 2, dst.length);
        for (int i = 0; i < len; i++) {
            dst[i] = (byte) Integer.parseInt(src.substring(2 * i, 2 * i + 2), 16);
        }
        return len;
    }

    public static byte[] hexStr2ByteArray(String src) {
        byte[] dst = new byte[src.length() / 2];
        HexString2Bytes(src, dst);
        return dst;
    }

    /**
     * Takes the destination first, unlike System.arraycopy, which it calls with the arguments
     * swapped back.
     */
    public static void memcpy(byte[] dst, int dstPos, byte[] src, int srcPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    public static String toHexStringWithSpace(byte[] b, int len) {
        return SSUtil.toHexStringWithSpace(b, len);
    }

    public static String toHexStringNoSpace(byte[] b, int len) {
        return SSUtil.toHexStringNoSpace(b, len);
    }

    public static String toHexStringNoSpace(byte b) {
        return SSUtil.toHexStringNoSpace(new byte[]{b}, 1);
    }
}
