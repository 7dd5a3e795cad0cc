/*
 * Turns incoming push messages into syncs, observer notifications and a user notification.
 * onReceive reads the message type: for "sync" it maps collapse_key to an object type, starts
 * SyncManagerService.doUpdate for that type only if it is in the static watched set the
 * constructor fills, and then notifies ObserverUpdater. For "photosAssigned" it posts a
 * notification that reopens LandingActivity on the assigned-photos item and starts a full sync.
 * Every message is then passed to GcmReceiver.onReceive, even after an exception.
 */
package com.alnonor.mobile.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fohlder.mobile.R;
import com.google.android.gms.gcm.GcmReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.screens.dashboard.LandingActivity;
import com.alnonor.mobile.screens.dashboard.NavigationDrawerFragment;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.webservices.sync.SyncManagerService;

import java.util.HashSet;

/**
 * This receiver is triggered when a push notification is received.
 */
public class GcmPushNotificationReceiver extends GcmReceiver {
    static final String TAG = "GcmPushNotificationReceiver";
    /**
     * Object types whose sync messages start a targeted sync; static and filled on each
     * construction, where re-adding is harmless because the set ignores duplicates.
     */
    private static final HashSet<SyncLogObjectType> thingsICareAbout = new HashSet<>();
    private static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Fixed id, so each new notification replaces the one already shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    public GcmPushNotificationReceiver(){
        Log.d("verified_sync", "GcmPushNotificationReceiver constructor");
        if (thingsICareAbout != null) {
            thingsICareAbout.add(SyncLogObjectType.WorkOrder);
            thingsICareAbout.add(SyncLogObjectType.PhotoCategory);
            thingsICareAbout.add(SyncLogObjectType.PhotoTag);
            thingsICareAbout.add(SyncLogObjectType.User);
            thingsICareAbout.add(SyncLogObjectType.Account);
            thingsICareAbout.add(SyncLogObjectType.Resource);
            thingsICareAbout.add(SyncLogObjectType.PhotoBatch);
            thingsICareAbout.add(SyncLogObjectType.Photo);
            thingsICareAbout.add(SyncLogObjectType.PhotoComments);
        }
    }


    /**
     * Sends a notification, permitting the user to return to the app, and optionally open a particular screen in the app.
     */
    private void sendNotification(String msg, Class<?> pendingIntentActivityType, Intent launchIntent) {
        // Any failure while building or posting is logged and swallowed, so the sync logic in
        // onReceive still runs.
        try {
            Context appContext = VerifiedMobileApplication.getContext();

            NotificationManager mNotificationManager = (NotificationManager)
                    appContext.getSystemService(appContext.NOTIFICATION_SERVICE);

            // Fallback content intent: attachPendingIntentToDrawerNotification replaces it with a
            // back-stack intent, and it stays only if that call fails and logs.
            PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0,
                    launchIntent, 0);

            Notification.Builder mBuilder =
                    new Notification.Builder(appContext)
                            .setSmallIcon(R.drawable.ic_verified_launcher)
                            .setContentTitle(DBResourceHelper.getLocaleString(R.string.new_photos_assigned)).setStyle(new Notification.BigTextStyle().bigText(msg))
                            .setContentText(msg
                            );
            mBuilder.setContentIntent(contentIntent);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
            mBuilder.setLights(Color.BLUE, 500, 500);
            mBuilder.setAutoCancel(true);
            // The pattern alternates wait and vibrate in milliseconds, starting with a 500 ms
            // wait, giving four 500 ms pulses.
            mBuilder.setVibrate(new long [] { 500, 500, 500, 500, 500, 500, 500, 500, 500});
            attachPendingIntentToDrawerNotification(mBuilder, pendingIntentActivityType, launchIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e) {
            Log.e("verified_sync", "sendNotification", e);
        }
    }
    /**
     * Stacks drawerActivityType's declared parents under resultIntent, so Back from the opened
     * screen moves up through the app; FLAG_UPDATE_CURRENT with request code 0 keeps any matching
     * pending intent but replaces its extras.
     */
    private void attachPendingIntentToDrawerNotification(Notification.Builder builder, Class<?> drawerActivityType, Intent resultIntent) {
        try {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(VerifiedMobileApplication.getContext());
            stackBuilder.addParentStack(drawerActivityType);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            builder.setContentIntent(resultPendingIntent);
        } catch (Exception e) {
            Log.e("verified_sync", "attachPendingIntentToDrawerNotification", e);
        }
    }

    /**
     * A null extras Bundle makes isEmpty throw, which the catch logs; super.onReceive still runs
     * afterwards.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(VerifiedMobileApplication.getContext());
            // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);
            Log.d("verified_sync", describePushNotification(intent, messageType));

            if (!extras.isEmpty() && messageType != null) {  // has effect of unparcelling Bundle
                String collapseKey = null;

                switch (messageType) {
                    case "sync":
                        // collapse_key carries the id of the changed object type
                        collapseKey = intent.getStringExtra("collapse_key");
                        // If getObjectType yields null for an unknown key, the set lookup fails
                        // and no sync starts, yet observers are still notified with that value.
                        SyncLogObjectType syncLogObjectType = SyncLogObjectType.getObjectType(collapseKey);
                        if (GcmPushNotificationReceiver.thingsICareAbout.contains(syncLogObjectType)) {

                            Log.d("verified_sync", "Triggering a sync because push notifications say " + (syncLogObjectType != null? syncLogObjectType.name() : "an unknown type" ) + " has changed");

                            SyncManagerService.doUpdate(syncLogObjectType);
                        }
                        // Notify local observers of the change
                        ObserverUpdater.notifyListenersOfChange(syncLogObjectType);
                        break;
                    case "photosAssigned":
                        String message = extras.getString("message");
                        // An empty or missing message skips the notification, but the full sync
                        // below still runs.
                        if (!TextUtils.isEmpty(message)) {
                            Intent launchIntent = new Intent(VerifiedMobileApplication.getContext(), LandingActivity.class);
                            launchIntent.putExtra("landing_activity_force_navigation_item", NavigationDrawerFragment.NavigationMenuItem.AssignedPhotos); // permit the user to jump to the assigned photos view
                            // REORDER_TO_FRONT brings an existing LandingActivity forward instead
                            // of starting another copy.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            sendNotification(message, LandingActivity.class, launchIntent);
                        }
                        Log.d("verified_sync", "Triggering a sync because push notifications say we were assigned photos");
                        SyncManagerService.doUpdate();
                        break;
                    // Comment messages and unrecognised types are ignored.
                    case "photoComment":
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("verified_sync", "doWakefulWork", e);
        }
        super.onReceive(context, intent);

    }

    /**
     * Builds a one-line log text: "no intent" when the intent or its action is missing, the bare
     * action when the type is null, otherwise action and type, plus the object type name in
     * parentheses when collapse_key resolves, as in ACTION: sync (WorkOrder).
     */
    private String describePushNotification(Intent intent, String messageType) {

        String result;
        if(intent == null || intent.getAction() == null) {
            result = "no intent";
        } else if (messageType == null) {
            result = intent.getAction();
        } else {
            String collapseKey = intent.getStringExtra("collapse_key");
            if (collapseKey == null) {
                result = intent.getAction() + ": " + messageType;
            }else {
                SyncLogObjectType syncLogObjectType = SyncLogObjectType.getObjectType(collapseKey);
                if (syncLogObjectType == null) {
                    result = intent.getAction() + ": " + messageType;
                } else {
                    result = intent.getAction() + ": " + messageType + " (" + syncLogObjectType.name() + ")";
                }
            }
        }

        return result;
    }


    /**
     * Callback for a change to one synced object type.
     */
    public interface SyncChangeListener{
        void typeChanged(SyncLogObjectType objectType);
    }

}
