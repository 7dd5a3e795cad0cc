package com.alnonor.mobile.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.fohlder.mobile.R;
import com.google.android.gms.iid.InstanceID;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBAccountHelper;
import com.alnonor.mobile.db.DBPhotoCategoryHelper;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBPhotoTagHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBSyncLogHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.Account;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.screens.dashboard.ProfileImageListener;
import com.alnonor.mobile.webservices.BitmapCacheLru;
import com.alnonor.mobile.webservices.NetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton holding the logged-in user and that user's preferences file. The user field is static,
 * so every caller sees the same value.
 */
public class CacheManager {
    public static final String TAG = "CacheManager";

    private static User mLoggedInUser;
    private static CacheManager sInstance;
    private SharedPreferences mSharedPref;

    public static final String INSTANCE_ID_SCOPE_GCM = "GCM";

    /**
     * The first call creates the instance. Later calls return that instance whatever context is
     * passed.
     */
    public static CacheManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CacheManager();
        }
        return sInstance;
    }

    /**
     * Leaves the user null when nobody is logged in. getLoggedInUser retries the database lookup
     * on later calls.
     */
    private CacheManager() {
        Log.d("cm_init", "CacheManager start constructor");

        mLoggedInUser = DBUserHelper.getLoggedInUser();
        Log.d("cm_init", "CacheManager end constructor");

    }

    /**
     * Splits a comma separated string of permissions into a list and hands it to the
     * permissions manager, which writes them to the shared preferences
     * @param permissions comma separated permissions
     */
    public void setPermissions(String permissions) {
        List<String> permList = new ArrayList<>(0);
        // Parts are not trimmed, so "a, b" yields "a" and " b". A null argument throws
        // NullPointerException.
        Collections.addAll(permList, permissions.split(","));
        PermissionManager.getInstance().setPermissions(permList);
    }

    /**
     * Returns the user specific shared preference file name for the logged in user
     * @return string of shared preferences file name
     */
    public String getSharedPreferenceFileName() {
        // With no logged-in user the name is just "PREFS_". For username "u42" it is "PREFS_u42".
        return "PREFS_" + getUserName();
    }

    public String getSharedPreferenceFileName(String username) {
        return "PREFS_" + username;
    }

    /**
     * Returns the auth_token for the logged in user
     * @return authentication token if available, null if there is no logged in user
     */
    public String getAuthToken() {
        String token = null;
        User user = getLoggedInUser();
        if (user != null) {
            token = user.auth_token;
        }
        return token;
    }

    /**
     * Returns the user id of the logged in user
     * @return user id integer if user, 0 if no logged in user
     */
    public int getUserID() {
        int id = 0;
        User user = getLoggedInUser();
        if (user != null) {
            id = user.user_id;
        }

        return id;
    }

    /**
     * Returns the username of the logged in user
     *
     * @return username of the logged in user
     */
    public String getUserName() {
        String username = "";
        User user = getLoggedInUser();
        if (user != null) {
            username = user.username;
        }

        return username;
    }

    /**
     * Clears the database when a different user's credentials are used to login
     *
     * @param oldUser The user entity retrieved from the database (old)
     * @param newUser  The user credentials retrieved from the webservices (new)
     */
    public void clearDatabaseForNewUser(User oldUser, User newUser) {
        // There are three outcomes. With no previous user, the new one is stored. With the same
        // id, the method returns without saving anything. With a different id, local data is wiped
        // and then the new user is stored.
        boolean userMatches;

        if (newUser == null) {
            throw new IllegalArgumentException("No user object passed!");
        }

        if (oldUser != null && oldUser.getId().equals(newUser.getId())) {
            userMatches = true;
        } else {
            userMatches = false;
        }

        // If the new user isn't the same as the previous user, clear the database of sync logs, resources,
        // work orders, photo categories, tags, photos and users
        if (oldUser != null && !userMatches) {
            // The wipe runs before the new user is saved, since deleteAllUsers would otherwise
            // remove it too.
            DBSyncLogHelper.deleteAllSyncLogs();

            DBResourceHelper.deleteAllResources();
            DBWorkOrderHelper.deleteAllWorkorders();
            DBPhotoCategoryHelper.deleteAllPhotoCategories();
            DBPhotoTagHelper.deleteAllPhotoTag();
            DBPhotoHelper.deleteAllPhotos();
            DBUserHelper.deleteAllUsers();

            // Clear the shared preferences file so any new preferences will come from the new user
            mSharedPref = null;

        } else if (oldUser != null) {
            return;
        }

        // The account is saved before the user so the user row can refer to a stored account.
        newUser.account.save();
        newUser.is_logged_in = 1;
        newUser.save();

        // These default records are created after any wipe, so they are present for the new user.
        String miscString = DBResourceHelper.getLocaleString(R.string.miscellaneous);
        DBWorkOrderHelper.createMiscellaneousRecord(miscString);
        String allString = DBResourceHelper.getLocaleString(R.string.all);
        DBAccountHelper.createAllAccountsRecord(allString);
        DBPhotoCategoryHelper.createUncategorizedRecord();

        // Must be set before loadPrefs, which takes the file name from the logged-in user's
        // username.
        mLoggedInUser = newUser;

        loadPrefs();

        // The avatar is fetched only when it is not already cached under "user_<id>", e.g.
        // "user_7". A failed load is ignored.
        if (BitmapCacheLru.getCachedBitmap("user_" + newUser.user_id) == null) {
            NetworkManager.getInstance(VerifiedMobileApplication.getContext()).profileThumbnailRequest("user_avatar", newUser.user_id, new ProfileImageListener() {
                @Override
                public void profileImageSuccessfulyLoaded(int userId, Bitmap bitmap) {
                    if (bitmap != null) {
                        BitmapCacheLru.addBitmap("user_" + userId, bitmap);
                    }
                }

                @Override
                public void profileImageLoadingFailed(int userId) {

                }
            });
        }
    }

    private void loadPrefs() {
        mSharedPref = VerifiedMobileApplication.getContext().getSharedPreferences(getSharedPreferenceFileName(), Context.MODE_PRIVATE);
    }

    /**
     * getIsLoggedIn finds out if there is a user that is logged in
     *
     * @return if the logged in user { boolean }
     */
    public boolean getIsLoggedIn() {
        // Reads the database rather than the cached user. It also requires the stored flag to be
        // above 0 and the auth token to be non-empty.
        User user = DBUserHelper.getLoggedInUser();
        return (user != null && user.is_logged_in > 0 && !TextUtils.isEmpty(user.auth_token));
    }

    /**
     * getAccountId gets the account id of the logged in user
     *
     * @return the account id for the logged in user
     */
    public int getAccountId() {
        User user = getLoggedInUser();
        // Returns 0 when there is no user or the user has no account.
        return (user != null && user.account != null)
                ? user.account.account_id
                : 0;
    }

    public String getSharedPreferencesFileName() {
        return getSharedPreferenceFileName(getUserName());
    }

    public long getMiscPhotosetId() {
        Account account = DBAccountHelper.getAccountById(getAccountId());
        // Returns 0 when no account row matches, which includes the 0 account id returned when
        // there is no user.
        return (account == null)
                ? 0
                : account.misc_photoset_id;
    }

    public SharedPreferences getSharedPreferences() {
        // Reopens the file on every call so reads and writes follow the current user's file.
        loadPrefs();
        return mSharedPref;
    }

    public String getPrefByName(String variable, String defaultValue) {
        SharedPreferences preferences = getSharedPreferences();
        return (preferences != null)
                ? preferences.getString(variable, defaultValue)
                : defaultValue;
    }

    public boolean getPrefByName(String variable, boolean defaultValue) {
        SharedPreferences preferences = getSharedPreferences();
        return (preferences != null)
                ? preferences.getBoolean(variable, defaultValue)
                : defaultValue;
    }

    public void savePrefByName(String variable, String value) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            // apply() updates the in-memory values at once and writes to disk in the background.
            preferences.edit().putString(variable, value).apply();
        }
    }

    public void savePrefByName(String variable, long value) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putLong(variable, value).apply();
        }
    }

    public boolean getGPSAllowed() {
        Context context = VerifiedMobileApplication.getContext();
        // GPS counts as allowed when the switch was never saved.
        return getPrefByName(context.getString(R.string.pref_key_gps_switch), true);
    }

    public long getPrefByName(String variable, long defaultValue) {
        SharedPreferences preferences = getSharedPreferences();
        return (preferences != null && preferences.contains(variable))
                ? preferences.getLong(variable, defaultValue)
                : defaultValue;
    }

    public void remove(String variable) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null && preferences.contains(variable)) {
            preferences.edit().remove(variable).apply();
        }
    }

    public void savePrefByName(String variable, boolean value) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putBoolean(variable, value).apply();
        }
    }

    public User getLoggedInUser() {
        // Only a null cache triggers a lookup. A cached user stays until clearDatabaseForNewUser
        // replaces it.
        if (mLoggedInUser == null) {
            mLoggedInUser = DBUserHelper.getLoggedInUser();
        }

        return mLoggedInUser;
    }

    /**
     * getLastCameraFlashMode retrieves the last camera flash mode, or auto if none has been set
     *
     * @return String the last camera flash mode
     */
    public String getLastCameraFlashMode() {
        Context context = VerifiedMobileApplication.getContext();
        return getPrefByName(context.getString(R.string.pref_key_camera_flash_mode), "auto");
    }

    /**
     * setLastCameraFlashMode saves the last camera flash mode used by the user
     *
     * @param cameraFlashMode String the last camera flash mode
     */
    public void setLastCameraFlashMode(String cameraFlashMode) {
        Context context = VerifiedMobileApplication.getContext();
        savePrefByName(context.getString(R.string.pref_key_camera_flash_mode), cameraFlashMode);
    }

    /**
     * Stores the GCM registration ID, or deletes the GCM token and the stored ID when null is passed
     *
     * @param gcmID the registration ID, or null to clear it
     */
    public void setGCMRegistrationID(String gcmID) {
        Context context = VerifiedMobileApplication.getContext();
        String prefName = context.getString(R.string.pref_key_gcm_registration_id);
        // Null deletes the token and the stored ID. If token deletion fails, the failure is logged
        // and the stored ID is still removed.
        if (gcmID == null) {
            try {
                InstanceID instanceID = InstanceID.getInstance(context);
                instanceID.deleteToken("YOUR_GCM_SENDER_ID", INSTANCE_ID_SCOPE_GCM);
            } catch (Exception e) {
                Log.e(TAG, "clearing GCMRegistrationID", e);
            }
            remove(prefName);
        } else {
            savePrefByName(prefName, gcmID);
        }
    }


    /**
     * Returns the stored GCM registration ID, or an empty string if none is stored
     *
     * @return String Gcm ID
     */
    public String getGCMRegistrationID() {
        Context context = VerifiedMobileApplication.getContext();
        return getPrefByName(context.getString(R.string.pref_key_gcm_registration_id), "");
    }

}
