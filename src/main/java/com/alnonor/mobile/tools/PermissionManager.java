/*
 * Keeps the user's permission flags as boolean entries in the preference file that CacheManager
 * serves, and passes the same list to the user database. setPermissions first resets the three
 * known flags to false, then writes true under the lowercased name of each given permission. Each
 * check reads its key with a false default, so a key never written reads as no permission.
 */
package com.alnonor.mobile.tools;

import android.util.Log;

import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBUserHelper;

import java.util.List;

public class PermissionManager {
    public static final String TAG = "PermissionManager";

    private static PermissionManager sInstance;

    /**
     * Created on the first call and reused after that.
     */
    public static PermissionManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionManager();
        }
        return sInstance;
    }

    /**
     * Replaces the stored permissions with the given ones
     *
     * @param permissions a list of user permissions
     */
    public void setPermissions(List<String> permissions) {
        // Resetting first means a known permission missing from the new list reads false
        // afterward.
        wipePermissions();
        for (String permission : permissions) {
            Log.v(TAG, "has permission: " + permission);
            // For example, "PERM_TAG_ACCOUNT_CREATE" is stored as "perm_tag_account_create", the
            // key hasPermApiPhototagAccountCreate reads.
            CacheManager.getInstance(VerifiedMobileApplication.getContext()).savePrefByName(permission.toLowerCase(), true);
        }
        // Receives the list as given, not lowercased.
        DBUserHelper.setMyPermissions(permissions);
    }

    private static final String PERM_API_PHOTOCATEGORY_ACCOUNT_CREATE = "perm_category_account_create";
    public boolean hasPermApiPhotocategoryAccountCreate() {
        return CacheManager.getInstance(VerifiedMobileApplication.getContext()).getPrefByName(PERM_API_PHOTOCATEGORY_ACCOUNT_CREATE, false);
    }


    /**
     * Encryption is never required
     */
    public boolean hasPermEncryptionRequired() {
        return false;
    }

    private static final String PERM_API_PHOTOTAG_ACCOUNT_CREATE = "perm_tag_account_create";
    public boolean hasPermApiPhototagAccountCreate() {
        return CacheManager.getInstance(VerifiedMobileApplication.getContext()).getPrefByName(PERM_API_PHOTOTAG_ACCOUNT_CREATE, false);
    }

    private static final String PERM_API_PHOTOSET_ACCOUNT_CREATE = "perm_photoset_account_create";
    public boolean hasPermApiPhotosetAccountCreate() {
        return CacheManager.getInstance(VerifiedMobileApplication.getContext()).getPrefByName(PERM_API_PHOTOSET_ACCOUNT_CREATE, false);
    }

    /**
     * Wipes all known permissions
     */
    public void wipePermissions() {
        // Writes false instead of removing the key, so each flag is present afterward.
        CacheManager.getInstance(VerifiedMobileApplication.getContext()).savePrefByName(PERM_API_PHOTOCATEGORY_ACCOUNT_CREATE, false);
        CacheManager.getInstance(VerifiedMobileApplication.getContext()).savePrefByName(PERM_API_PHOTOTAG_ACCOUNT_CREATE, false);
        CacheManager.getInstance(VerifiedMobileApplication.getContext()).savePrefByName(PERM_API_PHOTOSET_ACCOUNT_CREATE, false);
    }

}
