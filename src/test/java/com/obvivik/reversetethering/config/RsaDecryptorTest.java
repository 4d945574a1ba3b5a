/*
 * Checks that RsaDecryptor.decrypt takes a Base64 public key and Base64 RSA/ECB/PKCS1 data made
 * with the matching private key, and returns the UTF-8 text. It must return null for another
 * pair's key, for data the private key never encrypted, and for text that is not a key.
 */
package com.obvivik.reversetethering.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class RsaDecryptorTest {

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // With 1024-bit keys, PKCS#1 padding allows at most 128 − 11 = 117 bytes of plaintext,
        // which is ample for this short config.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static String base64(Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    @Test
    public void decryptsWhatThePrivateKeyEncryptedAndNothingElse() throws Exception {
        KeyPair keys = keys();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        // The é takes two bytes in UTF-8, so it checks that the decrypted bytes are decoded as
        // UTF-8.
        String config = "ts:1700000000\nte:1800000000 \u00e9";
        String data = Base64.getEncoder().encodeToString(cipher.doFinal(config.getBytes("UTF-8")));

        assertEquals(config, RsaDecryptor.decrypt(base64(keys.getPublic()), data));
        // Each failing case must come back as null rather than as an exception.
        assertNull(RsaDecryptor.decrypt(base64(keys().getPublic()), data));
        assertNull(RsaDecryptor.decrypt(base64(keys.getPublic()), "dHM6MQp0ZToy"));
        assertNull(RsaDecryptor.decrypt("bm90IGEga2V5", data));
    }
}
