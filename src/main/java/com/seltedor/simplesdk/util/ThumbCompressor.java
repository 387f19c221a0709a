package com.seltedor.simplesdk.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Turns a thumbnail into the bytes that WeChat's message takes as thumbData.
 */
public class ThumbCompressor {

    /**
     * PNG bytes of the bitmap; with needRecycle the bitmap is recycled afterwards.
     */
    public static byte[] toByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality of 100 here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling comes only after compress, which needs the pixels.
        if (needRecycle) {
            bitmap.recycle();
        }
        return output.toByteArray();
    }
}
