/*
 * Checks the app's push registration and its handling of push messages against the stub server.
 * Before each test, the server starts, a colleague client signs in, a new app process signs in as
 * the first user, and the test waits until the first sync is done and a registration id is cached.
 * The tests cover several things: the server's change log records the device when the id appears
 * and again at logout; broadcast messages of type sync make the app sync the object class named in
 * the collapse key and notify registered observers; and a photos-assigned message both syncs and
 * posts a notification. A final test covers listeners that unregister while being notified.
 */
package com.alnonor.mobile.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.PhotoComment.PhotoCommentListAdapter;
import com.alnonor.mobile.StubClient;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoTagHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.tools.CacheManager;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private StubServer server;
    private AppHost host;
    private StubClient colleague;

    @Before
    public void signIn() {
        server = AppHost.startServer();
        colleague = new StubClient("testuser02", "secret02");
        host = AppHost.launchNewProcess();
        host.signIn("testuser01", "secret01");
        // An empty cached id means not yet registered, so this waits up to 20 s for both
        // conditions.
        assertTrue(host.runUntil(() -> AppHost.firstSyncDone() && !gcmId().isEmpty(), 20000));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String gcmId() {
        return CacheManager.getInstance(host.app).getGCMRegistrationID();
    }

    /** The actions the server logged for testuser01's push devices, from its change log. */
    private static List<String> pushDeviceLog() {
        StubClient user = new StubClient("testuser01", "secret01");
        // Captures the action of each change log row for a push device of account 3, user 7.
        Pattern row = Pattern.compile("PushNotificationDevice\"[^{]*\\{[^}]*\\},\"account_id\":3,\"user_id\":7,\"action\":\"(\\w+)\"");
        List<String> actions = new ArrayList<>();
        String cursor = "0";
        // Pages through the sync log 20 rows at a time. The loop runs at least once because cursor
        // "0" is the starting point, and it ends when the server returns nextCursor 0.
        do {
            String page = user.get("/rest/sync?count=20&cursor=" + cursor);
            for (Matcher m = row.matcher(page); m.find(); ) {
                actions.add(m.group(1));
            }
            cursor = StubClient.find(page, "\"nextCursor\":(\\d+)");
        } while (!cursor.equals("0"));
        return actions;
    }

    /** Google Play services handing the app a push message. */
    private void receive(String type, String collapseKey, String message) {
        // Mimics the receive broadcast from Google Play services. Package and category are the
        // app's own, so only its receiver gets the intent; extras may be null.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.getPackageName())
                .addCategory(host.app.getPackageName()).putExtra("message_type", type).putExtra("collapse_key", collapseKey)
                .putExtra("message", message);
        host.app.sendBroadcast(intent);
    }

    @Test
    public void tokenIsRegisteredAfterSignInAndDeregisteredAtLogout() throws Exception {
        // The cached id must be the token that InstanceID gives for this sender and scope.
        assertEquals(InstanceID.getInstance(host.app).getToken("YOUR_GCM_SENDER_ID", CacheManager.INSTANCE_ID_SCOPE_GCM), gcmId());
        assertEquals(List.of("create"), pushDeviceLog());

        VerifiedMobileApplication.logout(host.app);
        assertTrue(host.runUntil(() -> gcmId().isEmpty(), 10000));
        // Logout adds an update row rather than removing the create row.
        assertEquals(List.of("create", "update"), pushDeviceLog());
    }

    @Test
    public void messagesRunTheSyncTheCommentRefreshAndTheNotification() throws Exception {
        int photoId = colleague.uploadPhoto("roof.jpg");
        colleague.comment(photoId, "first");
        // The adapter has no listener. Registering it as the PhotoComments observer is what makes
        // a later push reload it.
        PhotoCommentListAdapter comments = new PhotoCommentListAdapter(host.app, photoId, null);
        ObserverUpdater.registerContentObserver(SyncLogObjectType.PhotoComments, comments);
        assertTrue(host.runUntil(() -> comments.getCount() == 1, 10000));

        Thread.sleep(1100);
        colleague.post("/rest/photo/tag", "{\"photo_tag\":{\"tag_name\":\"hail\"}}");
        // The collapse key carries the object class of the type to sync.
        receive("sync", SyncLogObjectType.PhotoTag.getObjectClass(), null);
        assertTrue(host.runUntil(() -> DBPhotoTagHelper.getPhotoTagByName("hail") != null, 10000));

        colleague.comment(photoId, "second");
        receive("sync", SyncLogObjectType.PhotoComments.getObjectClass(), null);
        assertTrue(host.runUntil(() -> comments.getCount() == 2, 10000));

        Thread.sleep(1100);
        colleague.post("/rest/workorder", "{\"workorder\":{\"workorder_number\":\"WO-3001\"}}");
        // This message has no collapse key. The test expects it to sync anyway, picking up the new
        // work order, and to show the message text in the notification under NOTIFICATION_ID.
        receive("photosAssigned", null, "Bo Ng assigned 2 photos to you");
        assertTrue(host.runUntil(() -> DBWorkOrderHelper.getWorkOrderByNumber("WO-3001") != null, 10000));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(GcmPushNotificationReceiver.NOTIFICATION_ID);
        assertEquals("Bo Ng assigned 2 photos to you", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aListenerThatUnregistersWhileNotifiedLetsTheNextOneHearIt() {
        List<String> calls = new ArrayList<>();
        // A one-element array lets the lambda refer to itself when it unregisters.
        GcmPushNotificationReceiver.SyncChangeListener[] once = new GcmPushNotificationReceiver.SyncChangeListener[1];
        once[0] = type -> {
            calls.add("once");
            ObserverUpdater.unregisterContentObserver(type, once[0]);
        };
        GcmPushNotificationReceiver.SyncChangeListener always = type -> calls.add("always");
        ObserverUpdater.registerContentObserver(SyncLogObjectType.Contact, once[0]);
        ObserverUpdater.registerContentObserver(SyncLogObjectType.Contact, always);
        ObserverUpdater.notifyListenersOfChange(SyncLogObjectType.Contact);
        ObserverUpdater.notifyListenersOfChange(SyncLogObjectType.Contact);
        // The first notification calls once, which removes itself, and always still runs. The
        // second calls only always, so removing a listener mid-notification neither skips the next
        // one nor throws.
        assertEquals(List.of("once", "always", "always"), calls);
        // Removes the remaining listener so it does not stay registered after the test.
        ObserverUpdater.unregisterContentObserver(SyncLogObjectType.Contact, always);
    }
}
