/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GcmReceiver (play-services-gcm),
 * which is not available to this build. The real receiver hands GCM messages to a
 * GcmListenerService; the app declares none, so the base onReceive has nothing to do.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    public GcmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
