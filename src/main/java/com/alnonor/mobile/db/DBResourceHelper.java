/*
 * Resolves display strings by name, first from downloaded Resource rows and then from the app's
 * bundled Android string resources. getLocaleString(String) tries the database value and falls
 * back to getStringResourceByName. That method finds the string resource with the same name,
 * caches the result in a 100-entry LRU cache, and returns the name wrapped in asterisks when no
 * resource exists. The two-argument overload watches for that marker so it can return a caller's
 * default instead. Also reports the device locale as a language tag.
 */
package com.alnonor.mobile.db;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.Resource;

import java.util.List;
import java.util.Locale;

/**
 * Database interface for DB component: Resource.
 */
public class DBResourceHelper {

    /**
     * Keys are resource names and values are the resolved bundled strings, including "*name*"
     * markers for unknown names. deleteAllResources empties it.
     */
    private static final LruCache<String, String> resourceCache = new LruCache<>(100);

    public static Resource getResourceById(int resource_id) {
        List<Resource> resourceList = Resource.find(Resource.class, "resourceid = ?",
                resource_id + "");
        if ((resourceList != null) && (!resourceList.isEmpty())) {
            return resourceList.get(0);
        }

        return null;
    }

    public static Resource getResourceByName(String in_resource_name) {
        List<Resource> resourceList = Resource.find(Resource.class, "resourcename = ?",
                in_resource_name);
        if ((resourceList != null) && (!resourceList.isEmpty())) {
            return resourceList.get(0);
        } else {
            return null;
        }

    }

    public static void deleteResource(int resource_id) {
        Resource.deleteAll(Resource.class, "resourceid = ?", resource_id + "");
    }

    public static void deleteAllResources() {
        Resource.deleteAll(Resource.class);
        clearCache();
    }

    public static String getLocaleString(int iResourceID) {
        Context context = VerifiedMobileApplication.getContext();
        if (context == null) return null;
        Resources resources = context.getResources();
        if (resources == null) return null;

        // Turns an id into its entry name, e.g. the id for R.string.foo becomes "foo", so a
        // database value stored under that name can override the bundled string.
        String tag = resources.getResourceEntryName(iResourceID);
        return tag == null ? null : getLocaleString(tag);
    }

    public static String getStringResourceByName(String aString) {
        Context context = VerifiedMobileApplication.getContext();
        String aResourceString = resourceCache.get(aString);

        // A cached empty value counts as a miss and is looked up again.
        if (TextUtils.isEmpty(aResourceString)) {
            String packageName = context.getPackageName();
            int resId = context.getResources().getIdentifier(aString, "string", packageName);
            if (resId == 0) {
                // Marker for a name with no string resource, e.g. "title" becomes "*title*". It is
                // cached like a real value.
                aResourceString = "*" + aString + "*";
            } else {
                try {
                    aResourceString = context.getString(resId);
                } catch (Exception e) {
                    Log.d("getResourceStringByName", "Failed to get id for: " + aString, e);
                }
            }
            resourceCache.put(aString, aResourceString);
        }

        return aResourceString;
    }

    public static void clearCache(){
        resourceCache.evictAll();
    }

    public static String getLocaleString(String iResourceName, String defaultValue) {
        String val = getLocaleString(iResourceName);

        // getLocaleString returns *iResourceName* if not found
        if (!val.equals("*" + iResourceName + "*")) {
            return val;
        }

        return defaultValue;
    }

    public static String getLocaleString(String resourceName) {
        String ret = "";
        // A missing row and an empty resource_value both fall through to the bundled string.
        Resource res = DBResourceHelper.getResourceByName(resourceName);
        if (res != null) {
            ret = res.resource_value;
        }
        if (ret.isEmpty()) {
            ret = getStringResourceByName(resourceName);
        }
        // Replaces each stored two-character sequence of backslash and n with a real line break.
        ret = ret.replace("\\n", "\n");
        return ret;
    }

    public static String getResourcePrefix() {
        return VerifiedMobileApplication.getContext().getString(R.string.resource_prefix);
    }

    public static Locale getCurrentUserLanguageLocale() {
        Context context = VerifiedMobileApplication.getContext();
        return context.getResources().getConfiguration().locale;
    }

    public static String getCurrentUserLanguageLocaleString() {
        Locale current = getCurrentUserLanguageLocale();
        String result;
        // toLanguageTag needs API 21. Older versions get the underscore form instead, such as
        // en_US.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = current.toLanguageTag();
        } else {
            result = current.toString();
        }

        // Any English locale, e.g. "en-GB", is reported as "EN-US". Other tags keep their original
        // case.
        if (result.toUpperCase(Locale.ROOT).startsWith("EN")) {
            result = "EN-US";
        }

        return result;
    }
}
