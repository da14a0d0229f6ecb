/*
 * Turns Base64 photo text into bytes, so callers handle bad text as an IOException.
 */
package com.renletro.da;

import android.util.Base64;

import java.io.IOException;

/**
 * The card photo sent as Base64 text.
 */
public class ImageDecoder {
    public static byte[] decode(String base64) throws IOException {
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Android's decoder reports bad Base64 with IllegalArgumentException.
            throw new IOException("photo is not Base64", e);
        }
    }
}
