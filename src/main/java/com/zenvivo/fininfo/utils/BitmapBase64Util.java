/*
 * Encodes a bitmap as JPEG bytes and returns them as a Base64 string.
 */
package com.zenvivo.fininfo.utils;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class BitmapBase64Util {

    private static final String TAG = BitmapBase64Util.class.getSimpleName();

    public static String toBase64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always JPEG, so transparency is lost; quality runs from 0 to 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Base64.DEFAULT inserts line breaks, so long results contain newline characters.
        byte[] encode = Base64.encode(out.toByteArray(), Base64.DEFAULT);
        Log.d(TAG, "bitmap2base64: encode.length = " + encode.length);
        return new String(encode);
    }
}
