/*
 * Builds, as strings, the endpoint URLs the app calls on its server. Each REST method starts from
 * getRestBuilder, which adds the rest segment to the scheme and authority from getBaseBuilder. It
 * then appends an endpoint path filled in with String.format. List endpoints also get optional
 * query parameters from addLoggedSince and addPagination. Every call makes a fresh builder, so
 * calls share no state and the server properties are read each time. Two enums supply scope values
 * and help-page anchors, and encode/decode wrap form encoding in UTF-8.
 */
package com.alnonor.mobile.utils;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class UrlHelper {

    public static final String TAG = "UrlHelper";

    private static final String BASE_SCHEME = "https";
    private static final String BASE_URL = "secure.fieldphotos.example";
    /**
     * Fixed scheme-plus-host string; unlike getBaseBuilder it does not read the system-property
     * override.
     */
    private static final String BASE_NON_REST_URL = BASE_SCHEME + "://" + BASE_URL;

    private static final String REST_PATH = "rest";

    private static final String PATH_SYNC_LOGS = "sync";
    /**
     * String.format fills the %d slots in the order they appear, e.g. PATH_IMAGE with photo 42 and
     * width 300 gives photo/42/width/300.
     */
    private static final String PATH_IMAGE = "photo/%d/width/%d";
    private static final String PATH_USER_IMAGE = "user/profile/picture/%d";
    private static final String PATH_DELETE_IMAGE = "photo/delete/%d";
    private static final String PATH_DELETE_IMAGE_ANNOTATED = "photo/delete-annotation/%d";
    private static final String PATH_PHOTO_UPLOAD = "photo";
    private static final String PATH_PHOTO_COMMENTS = "photo/%d/comments";
    private static final String PATH_POST_PHOTO_COMMENT = "photo/%d/comment";
    private static final String PATH_CREATE_PHOTO_BATCH = "photo/batch/create";
    private static final String PATH_CLOSE_PHOTO_BATCH = "photo/batch/close/%d";
    /**
     * The slots are height, width, then user id; getProfileThumbnailUrl passes 80, 80 and the id.
     */
    private static final String PATH_USER_THUMBNAIL = "user/profile/picture/height/%d/width/%d/%d";
    private static final String PATH_USER_LOGIN = "user/login";
    private static final String PATH_PASSWORD_RESET = "user/request_password";
    private static final String POST_GCM_REGISTER = "pushnotification/register";
    private static final String POST_GCM_DEREGISTER = "pushnotification/deregister";
    private static final String PATH_HELP = "support/help";
    /**
     * A complete absolute URL that getSignupUrl returns as is, so it skips the base builder and
     * its override.
     */
    private static final String SIGN_UP = "http://fieldphotos.example/signup";
    private static final String PATH_POST_WORKORDER = "workorder";
    private static final String PATH_POST_TAG = "photo/tag";
    private static final String PATH_POST_CATEGORY = "photo/category";
    /**
     * Templates from here on are list endpoints that take paging query parameters.
     */
    private static final String PATH_PAG_WORK_ORDER = "sync/workorders";
    private static final String PATH_PAG_PHOTO_CATEGORIES = "sync/photo/categories";
    private static final String PATH_PAG_PHOTO_TAGS = "sync/photo/tags";
    private static final String PATH_PAG_USERS = "sync/users";
    private static final String PATH_PAG_RESOURCE = "resource";
    private static final String PATH_PAG_PHOTO_BATCH = "photo/batches";
    private static final String PATH_PAG_PHOTOS = "photos";

    /**
     * Sent as the scope query parameter; toString lowercases the constant name, so Assigned is
     * sent as assigned.
     */
    public enum PhotoScope {
        Assigned,
        Account,
        All;

        @Override
        public String toString() {
            return this.name().toLowerCase();
        }
    }

    /**
     * Both branches build the same photo/{id}/width/{width} path, and annotated adds
     * photo_type=annotated, e.g. photo 7, width 640 gives
     * .../rest/photo/7/width/640?photo_type=annotated.
     */
    @SuppressLint("DefaultLocale")
    public static String getImageUrl(long photo_id, int imageWidth, boolean annotated) {
        if (annotated)
            return getRestBuilder().appendEncodedPath(String.format(PATH_IMAGE, photo_id, imageWidth)).appendQueryParameter("photo_type", "annotated").build().toString();
        else
            return getRestBuilder().appendEncodedPath(String.format(PATH_IMAGE, photo_id, imageWidth)).build().toString();
    }

    /**
     * An annotated delete goes to a separate delete-annotation path rather than using a query
     * flag.
     */
    public static String getImageDeleteUrl(long photo_id, boolean annotation) {
        if (annotation)
            return getRestBuilder().appendEncodedPath(String.format(PATH_DELETE_IMAGE_ANNOTATED, photo_id)).build().toString();
        else
            return getRestBuilder().appendEncodedPath(String.format(PATH_DELETE_IMAGE, photo_id)).build().toString();
    }

    public static String getSignupUrl() {
        return SIGN_UP;
    }

    @SuppressLint("DefaultLocale")
    public static String postPhotoCommentsUrl(int photo_id) {
        return getRestBuilder().appendEncodedPath(String.format(PATH_POST_PHOTO_COMMENT, photo_id)).build().toString();
    }

    /**
     * Uses the string form of the scheme-and-authority builder and adds /rest by string
     * concatenation, not through the builder.
     */
    public static String getBaseApiURL() {
        return getBaseBuilder() + "/" + REST_PATH;
    }

    public static String postWorkorderUrl() {
        return getRestBuilder().appendEncodedPath(PATH_POST_WORKORDER).build().toString();
    }

    public static String postPhotoTagUrl() {
        return getRestBuilder().appendEncodedPath(PATH_POST_TAG).build().toString();
    }

    public static String postPhotoCategoryUrl() {
        return getRestBuilder().appendEncodedPath(PATH_POST_CATEGORY).build().toString();
    }

    public static String createPhotoBatchUrl() {
        return getRestBuilder().appendEncodedPath(PATH_CREATE_PHOTO_BATCH).build().toString();
    }

    @SuppressLint("DefaultLocale")
    public static String closePhotoBatchUrl(long batchId) {
        return getRestBuilder().appendEncodedPath(String.format(PATH_CLOSE_PHOTO_BATCH, batchId)).build().toString();
    }

    /**
     * true selects the deregister path, false the register path.
     */
    public static String postPushNotificationUrl(boolean deregister) {
        return deregister ?
                getRestBuilder().appendEncodedPath(POST_GCM_DEREGISTER).build().toString() :
                getRestBuilder().appendEncodedPath(POST_GCM_REGISTER).build().toString();
    }

    /**
     * The server setting: the system properties app.api.scheme and app.api.authority (host or
     * host:port) point the app at another server. Unset, BASE_SCHEME and BASE_URL stay.
     */
    private static Uri.Builder getBaseBuilder() {
        return new Uri.Builder().scheme(System.getProperty("app.api.scheme", BASE_SCHEME)).encodedAuthority(System.getProperty("app.api.authority", BASE_URL));
    }

    /**
     * appendPath encodes this segment, while callers append endpoint paths with appendEncodedPath
     * so their slashes stay path separators.
     */
    private static Uri.Builder getRestBuilder() {
        return getBaseBuilder().appendPath(REST_PATH);
    }

    public static String getUserLoginUrl() {
        return getRestBuilder().appendEncodedPath(PATH_USER_LOGIN).build().toString();
    }

    public static String getPasswordResetUrl() {
        return getRestBuilder().appendEncodedPath(PATH_PASSWORD_RESET).build().toString();
    }

    @SuppressLint("DefaultLocale")
    public static String getProfileImageUrl(int userId) {
        return getRestBuilder().appendEncodedPath(String.format(PATH_USER_IMAGE, userId)).build().toString();
    }

    /**
     * Uses cursor/count paging; a negative value leaves that parameter out (see addPagination).
     */
    public static String getPhotoCommentsUrl(int photoId, int cursor, int count) {
        final Uri.Builder basePaginatedBuilder = getRestBuilder().appendEncodedPath(String.format(PATH_PHOTO_COMMENTS, photoId));
        addPagination(cursor, count, basePaginatedBuilder);
        return basePaginatedBuilder.build().toString();
    }

    /**
     * The 80 by 80 size is fixed here; only the user id varies.
     */
    @SuppressLint("DefaultLocale")
    public static String getProfileThumbnailUrl(int userId) {
        final int DEFAULT_ROW_HEIGHT = 80;
        final int DEFAULT_ROW_WIDTH = 80;
        return getRestBuilder().appendEncodedPath(String.format(PATH_USER_THUMBNAIL, DEFAULT_ROW_HEIGHT, DEFAULT_ROW_WIDTH, userId)).build().toString();
    }

    /**
     * The since filter is appended before paging, e.g. cursor 0, count 50, since 1500 gives
     * ...?filters[loggedAfter]=1500&cursor=0&count=50, with the brackets percent-encoded by
     * appendQueryParameter.
     */
    public static String getWorkOderUrl(int cursor, int count, int loggedSince) {
        final Uri.Builder basePaginatedBuilder = getRestBuilder().appendEncodedPath(PATH_PAG_WORK_ORDER);
        addLoggedSince(loggedSince, basePaginatedBuilder);
        addPagination(cursor, count, basePaginatedBuilder);
        return basePaginatedBuilder.build().toString();
    }

    public static String getPhotoCategoriesUrl(int cursor, int count, int timestamp) {
        final Uri.Builder basePaginatedBuilder = getRestBuilder().appendEncodedPath(PATH_PAG_PHOTO_CATEGORIES);
        addLoggedSince(timestamp, basePaginatedBuilder);
        addPagination(cursor, count, basePaginatedBuilder);
        return basePaginatedBuilder.build().toString();
    }

    public static String getPhotoTagsUrl(int cursor, int count, int timestamp) {
        final Uri.Builder basePaginatedBuilder = getRestBuilder().appendEncodedPath(PATH_PAG_PHOTO_TAGS);
        addLoggedSince(timestamp, basePaginatedBuilder);
        addPagination(cursor, count, basePaginatedBuilder);
        return basePaginatedBuilder.build().toString();
    }

    public static String getUsersUrl(int cursor, int count, int timestamp) {
        final Uri.Builder basePaginatedBuilder = getRestBuilder().appendEncodedPath(PATH_PAG_USERS);
        addLoggedSince(timestamp, basePaginatedBuilder);
        addPagination(cursor, count, basePaginatedBuilder);
        return basePaginatedBuilder.build().toString();
    }

    public static String getSyncLogsUrl(int cursor, int count, int loggedSince) {
        final Uri.Builder baseBuilder = getRestBuilder().appendEncodedPath(PATH_SYNC_LOGS);
        addLoggedSince(loggedSince, baseBuilder);
        addPagination(cursor, count, baseBuilder);
        return baseBuilder.build().toString();
    }

    /**
     * locale goes in as a path segment with no escaping, and the since value is sent as lastSync
     * rather than filters[loggedAfter].
     */
    public static String getResourcesUrl(int cursor, int count, String locale, int loggedSince) {
        final Uri.Builder builder = getRestBuilder().appendEncodedPath(PATH_PAG_RESOURCE).appendEncodedPath(locale);
        addLoggedSince(loggedSince, builder, "lastSync");
        addPagination(cursor, count, builder);
        return builder.build().toString();
    }

    /**
     * Paging parameters come first; a null scope leaves the scope parameter out.
     */
    public static String getPhotoBatchesUrl(int cursor, int count, PhotoScope scope) {
        final Uri.Builder basePaginatedBuilder = getRestBuilder().appendEncodedPath(PATH_PAG_PHOTO_BATCH);
        addPagination(cursor, count, basePaginatedBuilder);
        if (scope != null) {
            basePaginatedBuilder.appendQueryParameter("scope", scope.toString());
        }
        return basePaginatedBuilder.build().toString();
    }

    /**
     * Uses page-number paging: cursor is sent as page, and paginationStrategy=paged is added. Only
     * a positive lastSync adds lastSync and includeDeleted=true, e.g. page 2, count 25, scope All,
     * lastSync 0 gives ...photos?page=2&count=25&paginationStrategy=paged&scope=all.
     */
    public static String getPhotos(int cursor, int count, PhotoScope scope, long lastSync) {
        final Uri.Builder basePaginatedBuilder = getRestBuilder().appendEncodedPath(PATH_PAG_PHOTOS);
        addPagination(cursor, count, basePaginatedBuilder, "count", "page");
        basePaginatedBuilder.appendQueryParameter("paginationStrategy", "paged");
        if (scope != null) {
            basePaginatedBuilder.appendQueryParameter("scope", scope.toString());
        }
        if (lastSync > 0) {
            basePaginatedBuilder.appendQueryParameter("lastSync", "" + lastSync);
            basePaginatedBuilder.appendQueryParameter("includeDeleted", "true");
        }
        return basePaginatedBuilder.build().toString();
    }

    private static void addLoggedSince(int loggedSince, Uri.Builder basePaginatedBuilder) {
        addLoggedSince(loggedSince, basePaginatedBuilder, "filters[loggedAfter]");
    }

    /**
     * Zero or a negative value adds no parameter.
     */
    private static void addLoggedSince(int loggedSince, Uri.Builder basePaginatedBuilder, String fieldName) {
        if (loggedSince > 0) {
            basePaginatedBuilder.appendQueryParameter(fieldName, String.valueOf(loggedSince));
        }
    }

    private static void addPagination(int cursor, int count, Uri.Builder basePaginatedBuilder) {
        addPagination(cursor, count, basePaginatedBuilder, "count", "cursor");
    }

    /**
     * Each value is sent only when non-negative, so passing -1 skips it; with both present the
     * cursor comes first, e.g. cursor 0 and count 20 give cursor=0&count=20, and cursor -1 with
     * count 20 gives only count=20.
     */
    private static void addPagination(int cursor, int count, Uri.Builder basePaginatedBuilder, String countQueryString, String cursorQueryString) {
        if (cursor >= 0 && count >= 0) {
            basePaginatedBuilder.appendQueryParameter(cursorQueryString, String.valueOf(cursor));
            basePaginatedBuilder.appendQueryParameter(countQueryString, String.valueOf(count));
        } else if (cursor >= 0)
            basePaginatedBuilder.appendQueryParameter(cursorQueryString, String.valueOf(cursor));
        else if (count >= 0)
            basePaginatedBuilder.appendQueryParameter(countQueryString, String.valueOf(count));
    }

    public static String postPhotoUrl() {
        return getRestBuilder().appendEncodedPath(PATH_PHOTO_UPLOAD).build().toString();
    }

    /**
     * Maps each help page to the fragment appended to the help URL.
     */
    public enum HelpPage {
        ContextData,
        PhotoSet,
        Category,
        SubCategory,
        Tags,
        Assigned_Account,
        Assigned_Business,
        Assigned_Individual,
        Assigned,
        AlbumsView,
        SharedWithMeView,
        General;

        /**
         * The default branch throws NoSuchMethodException for any constant without a case; General
         * returns an empty string.
         */
        public String getAnchor() throws NoSuchMethodException {
            final String anchorName;
            switch (this) {
                case ContextData:
                    anchorName = "context-data";
                    break;
                case PhotoSet:
                    anchorName = "photoset";
                    break;
                case Category:
                    anchorName = "category";
                    break;
                case SubCategory:
                    anchorName = "subcategory";
                    break;
                case Tags:
                    anchorName = "tags";
                    break;
                case Assigned_Account:
                    anchorName = "assigned-account";
                    break;
                case Assigned_Business:
                    anchorName = "assigned-business";
                    break;
                case Assigned_Individual:
                    anchorName = "assigned-individual";
                    break;
                case Assigned:
                    anchorName = "assigned";
                    break;
                case AlbumsView:
                    anchorName = "albumsview";
                    break;
                case SharedWithMeView:
                    anchorName = "sharedwithmeview";
                    break;
                case General:
                    anchorName = "";
                    break;
                default:
                    throw new NoSuchMethodException("Unable to get help URL for page: " + this.name());
            }
            return anchorName;
        }
    }

    /**
     * Built on getBaseBuilder rather than the rest path, so the page sits at /support/help. The
     * anchor follows a '#', so General gives a URL ending in a bare '#'. If getAnchor throws, the
     * URL comes back with no fragment.
     */
    public static String getHelpUrl(HelpPage value) {
        String helpUrl = getBaseBuilder().appendEncodedPath(PATH_HELP).build().toString();

        try {
            helpUrl = helpUrl + "#" + value.getAnchor();
        } catch (NoSuchMethodException e) {
        }
        return helpUrl;
    }

    /**
     * URLEncoder form-encodes, so spaces become '+'; if the charset is unsupported, the error is
     * logged and the input is returned unchanged.
     */
    public static String encode(String text) {
        try {
            text = URLEncoder.encode(text, getCharSet());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, String.format("encode(%1$s, %2$s)", text, getCharSet()), e);
        }
        return text;
    }

    /**
     * Form decoding turns '+' back into a space; on an unsupported charset it logs and returns the
     * input unchanged.
     */
    public static String decode(String text) {
        try {
            text = URLDecoder.decode(text, getCharSet());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, String.format("decode(%1$s, %2$s)", text, getCharSet()), e);
        }
        return text;
    }

    /**
     * Both branches give the UTF-8 name; the API check only picks StandardCharsets, available from
     * KitKat, over a lookup by name.
     */
    private static String getCharSet() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StandardCharsets.UTF_8.toString() : Charset.forName("UTF-8").name();
    }
}
