package com.downloader.smule.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Media URLs come plain (http...) or as "e:" + Base64 of the URL's UTF-8 bytes RC4-encrypted with KEY.
 */
public class SmuleDecrypt {

    public static final String KEY = "Qm7vLx2KpT9sWd4R";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // The URL, or null when the text is neither a plain URL nor decodes to one.
    public String getUrl(String text){
        if (text == null) return null;
        if (text.startsWith("http")) return text;
        if (!text.startsWith("e:")) return null;
        try {
            String url = new String(rc4(KEY.getBytes(UTF8), Base64.decode(text.substring(2), Base64.DEFAULT)), UTF8);
            return url.startsWith("http") ? url : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] rc4(byte[] key, byte[] data){
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

}
