/*
 * Stand-in for Fabric's com.crashlytics.android.Crashlytics (crash reporting), which is not
 * available to this build. Crash reporting is off: start does nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    public static void start(Context context) {
    }
}
