/*
 * Stand-in for Google Play services' com.google.android.gms.iid.InstanceID (play-services-iid),
 * which is not available to this build. Tokens are generated locally: one random token per
 * sender and scope, kept in this stand-in's own preferences file until deleteToken forgets it,
 * so the token stays the same for an app install as the real one does.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS_NAME = "com.google.android.gms.iid.InstanceID";

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = tokenKey(authorizedEntity, scope);
        synchronized (InstanceID.class) {
            String token = mPrefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            mPrefs.edit().remove(tokenKey(authorizedEntity, scope)).commit();
        }
    }

    private static String tokenKey(String authorizedEntity, String scope) {
        return authorizedEntity + "|" + scope;
    }
}
