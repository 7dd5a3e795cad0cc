package com.alnonor.mobile.photo;

import android.graphics.Bitmap;

import java.io.File;

public class ImageDecoder {

    /** Obtain thumbnail image data based on given decode parameters.
     * @param fullFilePath Full path and filename of parent full-scale file.
     * @param reqWidth Desired scaling width.
     * @param reqHeight Desired scaling height.
     * @return Bitmap of resulting thumbnail, or null if the file does not exist.
     */
    public static Bitmap ThumbnailFromFile(String fullFilePath, int reqWidth, int reqHeight) {
        File fullFile = new File(fullFilePath);
        // A missing file returns null before any decoding is attempted.
        if(!fullFile.exists()) {
            return null;
        }
        // The size request is passed through unchanged. The false flag's meaning is defined by
        // BitmapHelper.
        return BitmapHelper.decodeFile(fullFile, reqWidth, reqHeight, false);
    }

}
