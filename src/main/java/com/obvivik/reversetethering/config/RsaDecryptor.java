/*
 * Turns Base64 ciphertext back into a UTF-8 string with an RSA public key given as Base64 X.509
 * bytes; every failure returns null instead of throwing.
 */
package com.obvivik.reversetethering.config;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaDecryptor {
    public static String decrypt(String key, String data) {
        if (data==null || key==null)
            return null;

        try {
            // Decrypt:
            Cipher dec=Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // toPublicKey returns null for a bad key, which makes init throw, so decrypt returns
            // null.
            dec.init(Cipher.DECRYPT_MODE,toPublicKey(key));
            byte[] decrypted=dec.doFinal(Base64Decoder.decode(data));

            return new String(decrypted,"UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    private static Key toPublicKey(String key) {
        try {
            KeyFactory fact=KeyFactory.getInstance("RSA");
            byte[] bytes=Base64Decoder.decode(key);

            return fact.generatePublic(new X509EncodedKeySpec(bytes));
        } catch (Exception ex) {
            return null;
        }
    }
}
