/*
 * A static wrapper that turns a Base64 string into bytes with Android's Base64 class in DEFAULT
 * mode.
 */
package com.obvivik.reversetethering.config;

import android.util.Base64;

public class Base64Decoder {
    /**
     * Decodes standard Base64 (android.util.Base64.DEFAULT).
     */
    public static byte[] decode(String data) {
        return Base64.decode(data,Base64.DEFAULT);
    }
}
