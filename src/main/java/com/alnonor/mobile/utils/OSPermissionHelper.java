/*
 * Requests Android runtime permissions one at a time through a lazily created single instance
 * reached from the static checkPermission methods. The static methods pass through getInstance,
 * which stores the caller's FragmentManager before the instance does the check. The check returns
 * true when nothing needs doing: below API 23, the permission is already granted, or it was
 * prompted for before. It returns false when it has opened the rationale dialog or the system
 * request, and the outcome arrives later in the Activity's permission-result callback with request
 * code 1. The set of prompted permissions lives on the shared instance, so it spans all screens.
 */
package com.alnonor.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.screens.login.LoginActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks runtime permissions on Android 6.0 (Marshmallow) and above.
 *
 * The explanation shown for a permission is a string resource named after the permission itself.
 * If such an explanation exists and a rationale should be shown, a dialog explains the permission
 * before it is requested; otherwise the permission is requested directly.
 *
 * Each permission is only prompted for once.
 */

public class OSPermissionHelper {
    /**
     * Static, so the prompted set kept by this instance is shared by every caller for as long as
     * the class stays loaded.
     */
    private static OSPermissionHelper singleton;
    private static final String TAG = "OsPermissionHelper";

    private FragmentManager fragmentManager;
    /**
     * Entries are added when a dialog or system request is issued and never removed, so a denied
     * permission is not asked for again by this helper.
     */
    private final HashSet<String> alreadyPromptedPermissions;

    /**
     * Lazy and unsynchronized. Each call's FragmentManager replaces the one kept, so a dialog is
     * shown through the screen that asks.
     */
    private  static OSPermissionHelper getInstance(FragmentManager fragmentManager){
        if(null == singleton) singleton = new OSPermissionHelper(fragmentManager);
        singleton.fragmentManager = fragmentManager;

        return singleton;
    }

    private OSPermissionHelper(FragmentManager fragmentManager){
        this.fragmentManager = fragmentManager;

        // don't be asking for the same thing twice, silly
        alreadyPromptedPermissions = new HashSet<String>();
    }


    /**
     * Passes true, so the rationale dialog path stays enabled.
     */
    public static boolean checkPermission(FragmentManager supportFragmentManager, String permission, Activity context) {
        return checkPermission(supportFragmentManager, permission, context, true );
    }

    private HashMap<String,String> getManifestPermissions(Activity context){
        Context appContext = VerifiedMobileApplication.getContext();
        PackageManager pm = appContext.getPackageManager();
        String packageName = appContext.getPackageName();
        Resources resources = appContext.getResources();

        HashMap<String, String> permissionsList = new HashMap<String, String>();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] reqdPermissions = packageInfo.requestedPermissions;
            for( String permission : reqdPermissions){

                if ((ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.shouldShowRequestPermissionRationale(context, permission))) {

                    int permissionNameResource = resources.getIdentifier(permission, "string", packageName);


                    if(permissionNameResource == 0){

                        String errMessage = String.format("getManifestPermissions: %1$s has no explanation in %2$s", permission, "/res/values/permission_explanations.xml");
                        Log.d(TAG, errMessage);
                        throw new IllegalStateException(errMessage);

                    }

                    permissionsList.put(permission, DBResourceHelper.getLocaleString(permissionNameResource));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LoginActivity.TAG, "getManifestPermissions", e);
        }


        return permissionsList;
    }

    private boolean instance_checkPermission(String permission, final Activity context, boolean checkShouldRequestRational){
        Context appContext = VerifiedMobileApplication.getContext();
        String packageName = appContext.getPackageName();
        boolean result = true;

        // only act on permissions that are neither granted nor already prompted for
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!alreadyPromptedPermissions.contains(permission)) && (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)){
            Set<String> arr = new HashSet<String>();
            arr.add(permission);

            // Looks up a string resource whose name is the permission string itself, using the
            // application's package name. A result of 0 means no such string exists.
            int permissionNameResource = context.getResources().getIdentifier(permission, "string", packageName);
            boolean hasResName = 0 != permissionNameResource;

            // When checkShouldRequestRational is false, the rationale check is skipped and the
            // system request is made directly.
            if((checkShouldRequestRational) && (ActivityCompat.shouldShowRequestPermissionRationale(context, permission))){
                if(hasResName){
                    // The permission is marked before the dialog is shown, so a second call while
                    // the dialog is open returns true without opening another.
                    alreadyPromptedPermissions.add(permission);

                    // show a dialog asking the user's permission
                    CustomDialog.newPermissionsRequiredDialog(DBResourceHelper.getLocaleString(permissionNameResource), arr, 1, new CustomDialog.PermissionResolver() {
                        @Override
                        public void requestPermissions(final String[] permissions, final int requestCode) {
                            ActivityCompat.requestPermissions(context, permissions, requestCode);
                        }
                    }).show(fragmentManager, "permissions");
                    result = false;
                }
            }
            else {
                alreadyPromptedPermissions.add(permission);
                // Uses the same request code 1 as the dialog path, so the Activity cannot tell the
                // two paths apart by code.
                ActivityCompat.requestPermissions(context, new String[]{permission}, 1);
                result = false;
            }
        }

        return result;
    }

    /**
     * Calls getInstance first so that any dialog is shown through this caller's fragment manager.
     */
    public static boolean checkPermission(FragmentManager supportFragmentManager, String permission, Activity context, boolean checkShouldRequestRational) {
        return getInstance(supportFragmentManager).instance_checkPermission(permission, context, checkShouldRequestRational);
    }
}
