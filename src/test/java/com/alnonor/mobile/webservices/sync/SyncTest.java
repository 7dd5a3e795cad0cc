/*
 * Robolectric tests that run the app's sync against a local stub server and then check what landed
 * in the app's database. Each test starts the server, optionally seeded from an edited copy of the
 * default seed. It launches an app process, signs in and waits for AppHost.firstSyncDone. It can
 * then change server data through a second user's StubClient and launch again or ask for another
 * sync. The server and host fields carry this state through a test, and stopServer closes the
 * server after each one.
 */
package com.alnonor.mobile.webservices.sync;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.StubClient;
import com.alnonor.mobile.db.DBPhotoCategoryHelper;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBPhotoTagHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * JUnit gives each test its own empty folder and deletes it afterwards; it holds the edited
     * seed file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every test assigns this before anything else, because stopServer calls stop on it
     * unconditionally.
     */
    private StubServer server;
    /**
     * Replaced on each launchNewProcess; the database the checks read persists across launches,
     * since later launches find the signed-in user without signing in again.
     */
    private AppHost host;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstSyncFillsTheTablesAndTheNextBringsWhatWasCreatedSince() throws Exception {
        // The server's strings differ from the built-in ones in one word.
        File seed = folder.newFile("seed.json");
        // The replace matches the seed text exactly, including the space after each colon, so a
        // differently formatted seed would leave the string at "Sort" and fail the check below.
        Files.writeString(seed.toPath(), Files.readString(Path.of(StubServer.DEFAULT_SEED))
                .replace("\"sort\": \"Sort\"", "\"sort\": \"Order by\""));
        server = AppHost.startServer(seed);
        // A second user who uploads a photo before the app starts, so the first sync must bring
        // that photo and this user's record.
        StubClient colleague = new StubClient("testuser02", "secret02");
        int photoId = colleague.uploadPhoto("site.jpg");

        host = AppHost.launchNewProcess();
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(AppHost::firstSyncDone, 20000));

        // "Order by" can only come from the edited seed, which proves that server strings take
        // precedence over the built-in resource.
        assertEquals("Order by", DBResourceHelper.getLocaleString(R.string.sort));
        assertEquals("EN-US", DBResourceHelper.getCurrentUserLanguageLocaleString());
        assertNotNull(DBWorkOrderHelper.getWorkOrderByNumber("WO-1002"));
        assertNotNull(DBPhotoCategoryHelper.getPhotoCategoryByName("Shingles"));
        assertNotNull(DBPhotoTagHelper.getPhotoTagByName("damage"));
        assertNull(DBPhotoTagHelper.getPhotoTagByName("marker"));
        assertEquals("Ng", DBUserHelper.getUserByName("testuser02").lastname);
        assertEquals("site.jpg", DBPhotoHelper.getPhotoById(photoId).filename);

        // Created on the server after this sync: the next start's sync brings it.
        Thread.sleep(1100);
        // The pause just before puts more than a second between the finished sync and this tag's
        // creation.
        colleague.post("/rest/photo/tag", "{\"photo_tag\":{\"tag_name\":\"hail\"}}");
        // No signIn here: the new process syncs with the session stored by the previous one.
        host = AppHost.launchNewProcess();
        assertTrue(host.runUntil(() -> DBPhotoTagHelper.getPhotoTagByName("hail") != null, 20000));
    }

    @Test
    public void aPhotoRemovedOnTheServerWhileTheSyncRunsStaysRemoved() {
        server = AppHost.startServer();
        StubClient colleague = new StubClient("testuser02", "secret02");
        int photoId = colleague.uploadPhoto("site.jpg");
        host = AppHost.launchNewProcess();
        // Removed once the app has fetched the photos, before it reads the change log.
        SyncManagerService.OnSyncListener remover = new SyncManagerService.OnSyncListener() {
            @Override
            public void onSyncTypeFinished(SyncLogObjectType type) {
                // Registered for Photo only, so the deletion happens once the photo fetch is over
                // but, as the comment above says, before the change log is read.
                colleague.get("/rest/photo/delete/" + photoId);
            }

            @Override
            public void onSyncPageComplete(SyncLogObjectType type) {
            }
        };
        // The listener list is static on SyncManagerService, so it outlives this test; it is
        // removed again at the end.
        SyncManagerService.registerListener(remover, SyncLogObjectType.Photo);
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(AppHost::firstSyncDone, 20000));
        // Lets work that is still queued after firstSyncDone run, such as applying the deletion
        // from the change log.
        host.run(500);

        // Both the list lookup and the single lookup must miss; either one finding the photo means
        // the deletion was lost.
        assertTrue(DBPhotoHelper.getPhotosById(photoId).isEmpty());
        assertNull(DBPhotoHelper.getPhotoById(photoId));
        SyncManagerService.unregisterListener(remover, SyncLogObjectType.Photo);
    }

    @Test
    public void aSyncAskedForAfterAStopStillRuns() {
        server = AppHost.startServer();
        host = AppHost.launchNewProcess();
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(AppHost::firstSyncDone, 20000));
        host.run(500);

        // A sync is stopped while it runs; a tag created afterwards comes with the next one.
        SyncManagerService.doUpdate();
        // Stopped straight after being started, so the first sync is interrupted while it runs.
        SyncManagerService.stop();
        new StubClient("testuser02", "secret02").post("/rest/photo/tag", "{\"photo_tag\":{\"tag_name\":\"hail\"}}");
        // Asks only for the PhotoTag type; the tag must still arrive, which shows that stop did
        // not block later requests.
        SyncManagerService.doUpdate(SyncLogObjectType.PhotoTag);
        assertTrue(host.runUntil(() -> DBPhotoTagHelper.getPhotoTagByName("hail") != null, 20000));
    }

    @Test
    public void aRefusedSessionDuringSyncLogsTheUserOut() {
        server = AppHost.startServer();
        host = AppHost.launchNewProcess();
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(AppHost::firstSyncDone, 20000));

        // The server no longer knows the session's token.
        User user = DBUserHelper.getLoggedInUser();
        // Only the local copy changes; the server never issued this token, so the next sync's
        // requests are refused.
        user.auth_token = "revoked";
        user.save();
        host = AppHost.launchNewProcess();
        assertTrue(host.runUntil(() -> AppHost.loginFormShown(host.front()), 20000));
        // A refused session must clear the logged-in user as well as show the login form.
        assertNull(DBUserHelper.getLoggedInUser());
    }
}
