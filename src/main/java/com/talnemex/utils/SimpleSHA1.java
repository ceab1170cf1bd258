/*
 * Returns the SHA-1 of a string as lower-case hex, or null (or a caller default) for empty input
 * or a failure.
 */
package com.talnemex.utils;

import android.text.TextUtils;

import java.security.MessageDigest;

public class SimpleSHA1 {

    private static String convertToHex(byte[] data) { 
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs exactly twice per byte, high nibble first and then low, so 0x3c yields "3c" and
            // a 20-byte digest gives 40 characters.
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }     
    
    public static String getSHA1(String text) {
        String res = null;
        if (!TextUtils.isEmpty(text)) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                // ISO-8859-1 encodes one byte per char, so text.length() equals the byte count.
                md.update(text.getBytes("iso-8859-1"), 0, text.length());
                byte[] sha1hash = md.digest();
                res = convertToHex(sha1hash);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    
    public static String getSHA1(String text, String def) {
        String res = getSHA1(text);
        return TextUtils.isEmpty(res)? def: res;
    }
}
