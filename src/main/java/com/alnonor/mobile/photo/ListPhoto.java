/*
 * Turns a Photo record's relative path, filename and thumbnail name into absolute on-disk paths,
 * and offers small helpers around Photo records: loading the full-size bitmap, Gson JSON
 * round-tripping, work-order number lookup and timestamp formatting. Full-size paths are rooted at
 * the "image_root" preference and thumbnails at "thumb_root", each defaulting to the application's
 * files directory. Every built path goes through filesafeEncode before it is returned. All methods
 * are static and read the application context from VerifiedMobileApplication, so that context must
 * exist before any path is built.
 */
package com.alnonor.mobile.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateFormat;

import com.fohlder.mobile.R;
import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.alnonor.mobile.SharedPreferenceHelper;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.db.sugarorm.WorkOrder;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public final class ListPhoto {

    public static Bitmap getImage(Photo photo) {
        String file = buildFullsizeFilePath(photo.filepath, photo.filename);
        // BitmapFactory.decodeFile yields null when the file is missing or cannot be decoded, so
        // callers get null in that case as well as for an empty path.
        if (file.isEmpty()) {
            return null;
        }
        return BitmapFactory.decodeFile(file);
    }

    public static String buildFullsizeDirectoryPath(String relPath) {
        String basePath = SharedPreferenceHelper.getData(VerifiedMobileApplication.getContext(), "image_root",
                VerifiedMobileApplication.getContext().getFilesDir().getAbsolutePath());
        // A stored but empty root is rejected; otherwise "" + separator + relPath would silently
        // become a path under the filesystem root.
        if (basePath.isEmpty()) {
            throw new IllegalStateException("image_root not initialized in application resources");
        }
        String imgPath = basePath + File.separator + relPath;
        return filesafeEncode(imgPath);
    }

    public static String buildFullsizeFilePath(String relativePath, String filename) {
        String relPath = relativePath + File.separator + filename;
        return buildFullsizeDirectoryPath(relPath);
    }

    public static String buildFullsizeAnnotatedFilePath(String relativePath, String filename) {
        String filePath;
        // The "a-" prefix is added at most once: "img.jpg" becomes ".../a-img.jpg", while
        // "a-img.jpg" is kept as it is.
        if (filename.startsWith("a-")) {
            // Handles if filename is already annotated defensively
            filePath = buildFullsizeDirectoryPath(relativePath + File.separator + filename);
        } else {
            String annotatedFilename = "a-" + filename;
            filePath = buildFullsizeDirectoryPath(relativePath + File.separator + annotatedFilename);
        }
        return filePath;
    }

    public static String buildThumbnailPath(String relPath) {
        String basePath = SharedPreferenceHelper.getData(VerifiedMobileApplication.getContext(), "thumb_root",
                VerifiedMobileApplication.getContext().getFilesDir().getAbsolutePath());
        if (basePath.isEmpty()) {
            throw new IllegalStateException("thumb_root not initialized in application resources");
        }
        String imgPath = basePath + File.separator + relPath;
        return filesafeEncode(imgPath);
    }

    private static String filesafeEncode(String path) {
        // Splitting on the separator and encoding each segment keeps the separators while escaping
        // characters such as spaces. For example, "/files/my photo.jpg" splits into "", "files"
        // and "my photo.jpg" and rejoins as "/files/my%20photo.jpg". The empty leading segment
        // restores the leading separator, but split drops trailing empty segments, so a trailing
        // separator is lost.
        String[] parts = path.split(File.separator);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = Uri.encode(parts[i]);
        }
        return Joiner.on(File.separator)
                .join(parts);
    }


    public static String toJson(Photo photo) {
        Gson gson = new Gson();
        return gson.toJson(photo, Photo.class);
    }

    public static Photo fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Photo.class);
    }

    public static String getWorkorderNumber(Photo photo) {
        // A Photo without a work order looks up id 0, and when no work order is found the
        // localized "miscellaneous" label is returned in place of a number.
        WorkOrder workOrder = DBWorkOrderHelper.getWorkOrderById(photo.workorder == null ? 0L : photo.workorder.workorder_id);
        return workOrder == null ? DBResourceHelper.getLocaleString(R.string.miscellaneous) : workOrder.workorder_number;
    }

    public static String getFormattedDateTimeFromTimestamp(int timeStamp) {
        return formatTimestamp(timeStamp);
    }

    private static String formatTimestamp(long timeStamp) {
        Calendar cal = Calendar.getInstance();
        // The timestamp is in seconds. The int from getFormattedDateTimeFromTimestamp is widened
        // to long before multiplying, so 2,000,000,000 s becomes 2,000,000,000,000 ms without int
        // overflow.
        cal.setTimeInMillis(timeStamp * 1000);
        Date date = cal.getTime();

        String timestampFormat = DBResourceHelper.getLocaleString(R.string.date_at_time);
        // The localized date_at_time string is used as a format whose two arguments are the date
        // and time patterns; without it the fixed "MM.dd.yy hh:mm a" pattern is used.
        if (timestampFormat != null) {
            timestampFormat = String.format(timestampFormat, "MM.dd.yy", "hh:mm a");
        } else {
            timestampFormat = "MM.dd.yy hh:mm a";
        }

        return DateFormat.format(timestampFormat, date).toString();
    }
}
