package com.alnonor.mobile.net.gcmquickstart;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.webservices.NetworkManager;

/**
 * Gets this device's GCM token, stores it for the logged-in user and registers it with the
 * server. Started after every login. When done it broadcasts REGISTRATION_COMPLETE locally.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Same sender id and scope as CacheManager uses to delete the token.
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", CacheManager.INSTANCE_ID_SCOPE_GCM);
            Log.i(TAG, "GCM Registration Token: " + token);

            // sendGCMIdentifierToVerified reads the token stored here.
            CacheManager.getInstance(this).setGCMRegistrationID(token);
            NetworkManager.getInstance(this).sendGCMIdentifierToVerified();

            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Lets a later start try again.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
