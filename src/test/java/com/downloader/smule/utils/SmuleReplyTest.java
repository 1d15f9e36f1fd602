/*
 * Checks two reply helpers: SmartJson, which treats a reply as an error unless it has both a
 * status with code 0 and a data object, and SmuleDecrypt, which turns "e:"-prefixed RC4 text back
 * into the media URL.
 */
package com.downloader.smule.utils;

import static org.junit.Assert.*;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmuleReplyTest {

    static SmartJson reply(String json) throws Exception {
        return new SmartJson(new JSONObject(json));
    }

    @Test
    public void smartJsonErrors() throws Exception {
        SmartJson ok = reply("{\"status\":{\"code\":0,\"message\":\"ok\"},\"data\":{\"next\":5}}");
        assertFalse(ok.jsonError());
        assertEquals(5, ok.getData().getInt("next"));
        SmartJson bad = reply("{\"status\":{\"code\":51,\"message\":\"session not valid\"}}");
        assertTrue(bad.jsonError());
        assertEquals(51, bad.getCode());
        assertEquals("session not valid", bad.getMsg());
        assertTrue(reply("{\"status\":{\"code\":7,\"message\":\"x\"},\"data\":{}}").jsonError());
        // Code 0 without a data object still counts as an error.
        assertTrue(reply("{\"status\":{\"code\":0,\"message\":\"ok\"}}").jsonError());
        assertTrue(reply("{\"data\":{}}").jsonError());
        // A status with no code counts as an error, even when data is present.
        assertTrue(reply("{\"status\":{\"message\":\"ok\"},\"data\":{}}").jsonError());
    }

    @Test
    public void decrypt() throws Exception {
        String url = "https://media.smule.com/media/a02.m4a";
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        // The cipher text is built with the JCE's ARCFOUR and the app's own key, so it checks
        // getUrl against an independent RC4 implementation.
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SmuleDecrypt.KEY.getBytes("UTF-8"), "ARCFOUR"));
        String enc = "e:" + Base64.getEncoder().encodeToString(rc4.doFinal(url.getBytes("UTF-8")));
        SmuleDecrypt d = new SmuleDecrypt();
        // A plain https URL comes back unchanged.
        assertEquals(url, d.getUrl(url));
        assertEquals(url, d.getUrl(enc));
        // Base64 of plain text decrypts to bytes that are not a URL, so the result is null.
        assertNull(d.getUrl("e:" + Base64.getEncoder().encodeToString(url.getBytes("UTF-8"))));
        assertNull(d.getUrl("e:%%not base64%%"));
        // An ftp URL gives null.
        assertNull(d.getUrl("ftp://media.smule.com/a.m4a"));
        assertNull(d.getUrl(null));
    }
}
