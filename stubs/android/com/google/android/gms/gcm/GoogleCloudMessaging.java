/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging
 * (play-services-gcm), which is not available to this build. Only the members the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * @return the message type carried by a received GCM intent, or null when it carries none
     */
    public String getMessageType(Intent intent) {
        return intent.getStringExtra(EXTRA_MESSAGE_TYPE);
    }
}
