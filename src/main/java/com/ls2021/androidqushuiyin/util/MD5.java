/*
 * Returns the MD5 digest of a string's UTF-8 bytes as hex; any failure, including null input, is
 * rethrown wrapped in a RuntimeException.
 */
package com.ls2021.androidqushuiyin.util;

import java.security.MessageDigest;

public class MD5 {

    /** 字符串的 MD5, 32 位小写十六进制 */
    public static String get(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 and padding to two digits keeps leading zeros, so byte 0x0A
                // prints as "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
