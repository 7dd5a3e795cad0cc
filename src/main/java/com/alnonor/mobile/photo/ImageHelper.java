package com.alnonor.mobile.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.alnonor.mobile.db.sugarorm.Photo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageHelper {
    /**
     * The same 200 px bound is used for thumbnail width and height.
     */
    private static final int thumbnailDimensionPixels = 200;

    public static final String TAG = "ImageHelper";

    /**
     * Replaces outputFile. It deletes any existing file, creates missing parent directories, then
     * creates an empty file. It returns null instead of throwing when any step fails, including a
     * null outputFile. The caller must close the returned stream.
     */
    public static FileOutputStream prepareFileOutputStream(File outputFile) {
        FileOutputStream stream = null;
        try {
            // Deleting first matters because createNewFile returns false, and no stream is opened,
            // if the file still exists.
            deleteFile(outputFile);
            String path = outputFile.getParent();
            File dir = new File(path);
            if(dir.exists() || dir.mkdirs()) {
                if(outputFile.createNewFile()) {
                    stream = new FileOutputStream(outputFile);
                }
            }
        } catch(Exception e) {
            String outFilename = outputFile == null ? "<NULL>" : outputFile.getName();
            Log.e(TAG, String.format("prepareFileOutputStream(%1$s)", outFilename), e);
        }
        return stream;
    }

    /**
     * Deletes a file if it exists.
     * @param file - The file to delete
     * @return True if file is removed.
     */
    private static boolean deleteFile(File file) {
        if(file.exists()) {
            if(file.delete()) {
                return true;
            }
        }
        return false;
    }

    private static boolean writeBytesToFile(byte[] jpegBytes, File outputFile) {
        try {
            FileOutputStream outputStream = prepareFileOutputStream(outputFile);
            if(outputStream != null) {
                outputStream.write(jpegBytes);
                outputStream.flush();
                outputStream.close();
            } else {
                return false;
            }
        } catch(Exception e) {
            String outFilename = outputFile == null ? "<NULL>" : outputFile.getName();
            Log.e(TAG, String.format("writeBytesToFile (%1$s)", outFilename), e);
            return false;
        }
        return true;
    }
    
    private static boolean writeByteStreamToFile(ByteArrayOutputStream byteStream, File outputFile) {
        try {
            FileOutputStream outputStream = prepareFileOutputStream(outputFile);
            if(outputStream != null) {
                // The whole buffer is copied in one call. Closing a ByteArrayOutputStream has no
                // effect, so it may be closed before the file stream.
                byteStream.writeTo(outputStream);
                byteStream.close();
                outputStream.flush();
                outputStream.close();
            } else {
                return false;
            }
        } catch(Exception e) {
            String outFilename = outputFile == null ? "<NULL>" : outputFile.getName();
            Log.e(TAG, String.format("writeByteStreamToFile(%1$s)", outFilename), e);
            return false;
        }
        return true;
    }

    // Create a thumbnail and write to specified location.
    public static boolean createThumbnailToFile(String fullSizePathAndFilename, File outputFile) {
        try {
            // The output file is created before the source is decoded. If the source is missing or
            // cannot be decoded, bmp is null, the empty output file is deleted and false returned.
            FileOutputStream outputStream = prepareFileOutputStream(outputFile);
            if(outputStream != null) {
                Bitmap bmp = ImageDecoder.ThumbnailFromFile(fullSizePathAndFilename,
                        thumbnailDimensionPixels, thumbnailDimensionPixels);
                if(bmp != null) {
                    int bitmapCompressionQuality = 100; // Must be a value from 0-100
                    bmp.compress(Bitmap.CompressFormat.JPEG, bitmapCompressionQuality, outputStream);
                }
                outputStream.close();
                if(bmp == null) {
                    deleteFile(outputFile);
                    return false;
                }
            } else {
                return false;
            }
        } catch(Exception e) {
            String pathName = fullSizePathAndFilename == null ? "<NULL>" : fullSizePathAndFilename;
            String outFilename = outputFile == null ? "<null>" : outputFile.getName();
            Log.e(TAG, String.format("createThumbnailToFile(%1$s -> %2$s)", pathName, outFilename), e);
            return false;
        }
        return true;
    }

    /**
     * Writes the full-size image, rotated when rotation is non-zero, then builds the thumbnail
     * from whatever is on disk at fullFile. Returns the thumbnail file, or null when writing the
     * image, thumbnail creation or path building fails.
     */
    public static File saveImage(Photo savedRecord, byte[] fullSize, int rotation) {
        try {
            File fullFile = new File(ListPhoto.buildFullsizeFilePath(savedRecord.filepath, savedRecord.filename));
            boolean written;
            if(rotation == 0) {
                written = writeBytesToFile(fullSize, fullFile);
            } else {
                // This is needed so we pass the correct vals into writeByteStreamToFile()
                ByteArrayOutputStream outputStream = rotateImage(fullSize, rotation);
                written = writeByteStreamToFile(outputStream, fullFile);
            }
            if(!written) {
                return null;
            }

            File thumbFile = new File(ListPhoto.buildThumbnailPath(savedRecord.thumbnail_name));
            // getCanonicalPath can throw IOException. The catch below turns that into a null
            // result.
            if(!createThumbnailToFile(fullFile.getCanonicalPath(), thumbFile)) {
                thumbFile = null;
            }
            return thumbFile;
        } catch(Exception e) {
            Log.e(TAG, "saveImage", e);
        }
        return null;
    }
    
    /**
     * Decodes, rotates and re-encodes as JPEG at quality 100. Rotation 90 becomes postRotate(-90).
     * The decoded bitmap and its rotated copy are both in memory at once.
     */
    private static ByteArrayOutputStream rotateImage(byte[] fullSize, int rotation) {
        // decodeByteArray returns null for bytes it cannot decode. The next call on thePicture
        // then throws, and saveImage logs it.
        Bitmap thePicture = BitmapFactory.decodeByteArray(fullSize, 0, fullSize.length);

        // Rotate the image by the given rotation
        // Create a new matrix object
        Matrix m = new Matrix();
        // Rotate the Bitmap
        m.postRotate(0 - rotation);

        // Create a new Bitmap based on the decoded picture, rotated based on the info from above
        thePicture = Bitmap.createBitmap(thePicture, 0, 0, thePicture.getWidth(), thePicture.getHeight(), m, true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        thePicture.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return bos;
    }

}
