package com.alnonor.mobile.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {

    public static final String TAG = "BitmapHelper";

    /**
     * Decodes an image file down-sampled to about the requested size. The sample size is the
     * largest power of two that keeps both sides at least as large as requested, so a 4000 x 3000
     * file asked for at 200 x 200 decodes at sample 16, about 250 x 188. A requested side of 0 sets
     * no limit on that side; both 0 decode at full size.
     * @param file Image file to decode.
     * @param reqWidth Requested width, or 0.
     * @param reqHeight Requested height, or 0.
     * @param exactSize false returns the down-sampled bitmap as it is; true then scales it to
     *                  exactly the requested size, a side of 0 following the aspect ratio.
     * @return The bitmap, or null when the file cannot be read or decoded.
     */
    public static Bitmap decodeFile(File file, int reqWidth, int reqHeight, boolean exactSize) {
        try {
            // First pass reads only the dimensions.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeStream(file, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }

            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decodeStream(file, options);

            if (bitmap != null && exactSize && (reqWidth > 0 || reqHeight > 0)) {
                int width = reqWidth > 0 ? reqWidth : bitmap.getWidth() * reqHeight / bitmap.getHeight();
                int height = reqHeight > 0 ? reqHeight : bitmap.getHeight() * reqWidth / bitmap.getWidth();
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "decodeFile", e);
        }
        return null;
    }

    private static Bitmap decodeStream(File file, BitmapFactory.Options options) throws IOException {
        InputStream stream = new BufferedInputStream(new FileInputStream(file));
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 && reqHeight <= 0) {
            return inSampleSize;
        }
        // Doubles while the next sample would still leave both limited sides at least as large
        // as requested.
        while ((reqWidth <= 0 || width / (inSampleSize * 2) >= reqWidth)
                && (reqHeight <= 0 || height / (inSampleSize * 2) >= reqHeight)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
