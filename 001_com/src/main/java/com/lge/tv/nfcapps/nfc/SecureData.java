/*
 * Wraps AES in CBC mode with PKCS5 padding as string helpers: encrypt turns text into Base64, and
 * decrypt decodes Base64 and deciphers it. Both take their key from generateKey.
 */
package com.lge.tv.nfcapps.nfc;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecureData {
    public static String encrypt(String text) throws Exception {
        Key key = generateKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Text is encoded with the platform default charset. Base64.DEFAULT output contains line
        // breaks, which Base64.decode in decrypt accepts.
        String encrypedValue = Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.DEFAULT);
        return encrypedValue;
    }

    public static String decrypt(String text) throws Exception {
        Key key = generateKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] dec = Base64.decode(text, Base64.DEFAULT);
        byte[] decode = cipher.doFinal(dec);
        String decrypedValue = new String(decode);
        return decrypedValue;
    }
    
    private static Key generateKey() throws Exception {
        Key key = new SecretKeySpec(null, "AES");
        return key;
    }
}
