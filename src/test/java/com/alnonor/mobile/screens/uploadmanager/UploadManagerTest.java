/*
 * Upload manager tests against a stub server. Setup signs testuser01 in to the first screen and
 * goes back to the camera, while a StubClient signed in as the same user reads what reached the
 * server. Photos are queued by writing Photo rows and JPEG files directly. Uploads are then
 * started from the upload manager's button or from Upload Now in the Log Out dialog. Results are
 * checked through lifecycle states, list rows, the upload button's selected state and the number
 * of photobatch_id entries in the server's photo list. Other tests cover Wi-Fi loss, refused
 * photos, service recreation, a redirecting network and the phone-state listener.
 */
package com.alnonor.mobile.screens.uploadmanager;

import android.Manifest;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.StubClient;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.dashboard.Dash;
import com.alnonor.mobile.screens.dashboard.LandingActivity;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.PhotoUploadService;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static com.alnonor.mobile.StubClient.jpeg;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload queue as a user meets it: photos waiting on the phone, the upload manager opened from
 * the camera, the upload button, the pending and completed lists, Wi-Fi coming and going.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {
    private StubServer server;
    private AppHost host;
    /** The same user on another device, reading what reached the server. */
    private StubClient user;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.startServer();
        user = new StubClient("testuser01", "secret01");
        host = new AppHost();
        host.signInToFirstScreen("testuser01", "secret01");
        // Going back from the first screen has to land on the camera, since openUploadManager taps
        // the camera's upload button.
        host.back();
        assertTrue(host.front() instanceof CameraActivity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void queuedPhotosUploadInOneBatchAndClearCompletedEmptiesTheList() throws Exception {
        byte[][] jpegs = {jpeg(64, 48, 0xcc2200), jpeg(64, 48, 0x22cc00), jpeg(64, 48, 0x0022cc)};
        List<Photo> photos = new ArrayList<>();
        for (byte[] jpeg : jpegs) {
            photos.add(queuePhoto(jpeg));
        }
        openUploadManager();
        // The pending list shows the queued photos in queue order, compared by file name.
        assertEquals(names(photos), shownRows());

        host.click(R.id.upload_button);
        // The upload is done once the pending list is empty and the button is no longer selected.
        assertTrue(host.runUntil(() -> shownRows().isEmpty() && !uploadToggle(), 20000));

        for (int i = 0; i < jpegs.length; i++) {
            Photo photo = Photo.findById(Photo.class, photos.get(i).getId());
            assertEquals(Photo.LIFECYCLE_UPLOADED, photo.photolifecycle);
            // sync_date is in seconds, and must be within 60 of now.
            assertEquals(System.currentTimeMillis() / 1000, photo.sync_date, 60);
            // The bytes the server returns for each photo must equal the queued file byte for
            // byte.
            assertArrayEquals(jpegs[i], user.getBytes(UrlHelper.getImageUrl(photo.photo_id, 64, false)));
        }
        Set<String> batches = new HashSet<>();
        // Collects the distinct photobatch_id values in the server's listing; a single value means
        // all three photos went in one batch.
        for (Matcher m = Pattern.compile("\"photobatch_id\":(\\d+)").matcher(serverPhotos()); m.find(); ) {
            batches.add(m.group(1));
        }
        assertEquals(1, batches.size());
        assertEquals(3, serverPhotoCount());

        // The completed list shows the same three photos. The clear item is visible while rows
        // exist, and confirming it empties the list and marks the photos acknowledged.
        host.click(R.id.completed_list_button);
        assertEquals(names(photos), shownRows());
        Toolbar toolbar = (Toolbar) host.front().findViewById(R.id.verified_toolbar);
        MenuItem clear = toolbar.getMenu().findItem(R.id.clear_all_menu);
        assertTrue(clear.isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.clear_all_menu, 0);
        host.run(200);
        host.tapIn(host.dialog(), "Confirm");
        assertTrue(shownRows().isEmpty());
        assertFalse(clear.isVisible());
        assertEquals(Photo.LIFECYCLE_ACKNOWLEDGED, Photo.findById(Photo.class, photos.get(0).getId()).photolifecycle);
    }

    @Test
    public void nothingIsSentWithoutWifiAndTheQueueResumesWhenWifiReturns() throws Exception {
        List<Photo> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            photos.add(queuePhoto(jpeg(64, 48, 0x404040 * (i + 1))));
        }
        openUploadManager();

        // Wi-Fi drops (the phone falls back to mobile data) just as the upload starts.
        host.front().findViewById(R.id.upload_button).performClick();
        host.setWifi(false);
        host.run(1000);
        assertTrue(host.texts().contains("Offline"));
        assertFalse(host.front().findViewById(R.id.upload_button).isEnabled());
        // Some photos may already have reached the server, but the count must not grow during a
        // second offline second.
        int sent = serverPhotoCount();
        assertTrue(sent < 3);
        host.run(1000);
        assertEquals(sent, serverPhotoCount());

        host.setWifi(true);
        // Once Wi-Fi is back, the queue finishes by itself, with no further click.
        assertTrue(host.runUntil(() -> shownRows().isEmpty() && !uploadToggle(), 20000));
        assertTrue(host.texts().contains("Online"));
        assertEquals(3, serverPhotoCount());
        for (Photo photo : photos) {
            assertEquals(Photo.LIFECYCLE_UPLOADED, Photo.findById(Photo.class, photo.getId()).photolifecycle);
        }
    }

    @Test
    public void aPhotoTheServerRefusesIsOfferedForDeleteOrSkip() throws Exception {
        // Bytes that are not an image, so the server refuses this photo.
        Photo broken = queuePhoto("not a picture".getBytes(StandardCharsets.UTF_8));
        Photo good = queuePhoto(jpeg(64, 48, 0x808080));
        openUploadManager();

        host.click(R.id.upload_button);
        assertTrue(host.runUntil(() -> host.dialog() != null, 20000));
        // Skip ends the run with the button unselected and both rows kept. On the next run, Delete
        // removes only the broken row, and the third run uploads the good photo alone.
        host.tapIn(host.dialog(), "Skip");
        assertFalse(uploadToggle());
        assertEquals(names(List.of(broken, good)), shownRows());

        host.click(R.id.upload_button);
        assertTrue(host.runUntil(() -> host.dialog() != null, 20000));
        host.tapIn(host.dialog(), "Delete");
        assertNull(Photo.findById(Photo.class, broken.getId()));
        assertEquals(names(List.of(good)), shownRows());

        host.click(R.id.upload_button);
        assertTrue(host.runUntil(() -> shownRows().isEmpty() && !uploadToggle(), 20000));
        assertEquals(1, serverPhotoCount());
    }

    @Test
    public void uploadNowInTheLogoutDialogSendsTheQueue() throws Exception {
        // Upload Now in the dashboard's Log Out dialog sends the queue without the upload manager
        // being open.
        Photo photo = queuePhoto(jpeg(64, 48, 0x123456));
        host.click(R.id.camera_btnClose);
        assertTrue(host.front() instanceof LandingActivity);
        Dash.drawer(host, "Log Out");
        host.tapIn(host.dialog(), "Upload Now");
        assertTrue(host.runUntil(() -> Photo.findById(Photo.class, photo.getId()).photolifecycle == Photo.LIFECYCLE_UPLOADED, 20000));
        assertEquals(1, serverPhotoCount());
    }

    @Test
    public void uploadNowRunsAgainAfterTheServerRefusedTheBatchOrThePhoto() throws Exception {
        // The first sync finishes before the cached user's token is changed.
        assertTrue(host.runUntil(AppHost::firstSyncDone, 20000));
        Photo broken = queuePhoto("not a picture".getBytes(StandardCharsets.UTF_8));
        host.click(R.id.camera_btnClose);
        // The server refuses the batch (the session's token is unknown to it), then the photo.
        User me = CacheManager.getInstance(host.app).getLoggedInUser();
        String token = me.auth_token;
        // Only the cached User object is changed, not saved. The revoked token makes batch
        // creation fail, and restoring it lets the batch through so the broken file fails next.
        me.auth_token = "revoked";
        uploadNowUntilLogged("onBatchCreationFailed");
        me.auth_token = token;
        uploadNowUntilLogged("onUploadFail");
        // With the broken photo gone and a good one queued, a third Upload Now must still upload,
        // so the run starts again after both failures.
        broken.delete();
        Photo photo = queuePhoto(jpeg(64, 48, 0x123456));
        Dash.drawer(host, "Log Out");
        host.tapIn(host.dialog(), "Upload Now");
        assertTrue(host.runUntil(() -> Photo.findById(Photo.class, photo.getId()).photolifecycle == Photo.LIFECYCLE_UPLOADED, 20000));
    }

    private void uploadNowUntilLogged(String message) {
        Dash.drawer(host, "Log Out");
        host.tapIn(host.dialog(), "Upload Now");
        // Polls Robolectric's captured log for the PhotoUploadService tag until a message starts
        // with the given prefix; the prefix doubles as the failure message.
        assertTrue(message, host.runUntil(() -> ShadowLog.getLogsForTag("PhotoUploadService").stream()
                .anyMatch(log -> log.msg.startsWith(message)), 20000));
    }

    @Test
    public void aServiceCreatedAgainIsTheOneItsBinderHandsOut() {
        // The running service is destroyed; a new one is then created and bound.
        PhotoUploadService other = Robolectric.buildService(PhotoUploadService.class).get();
        ((PhotoUploadService.PhotoUploadBinder) other.onBind(null)).getService().onDestroy();
        // setupService creates and starts a new instance, and that instance's binder must return
        // it.
        PhotoUploadService again = Robolectric.setupService(PhotoUploadService.class);
        assertSame(again, ((PhotoUploadService.PhotoUploadBinder) again.onBind(null)).getService());
    }

    @Test
    public void aNetworkThatRedirectsTheHelpPageIsReportedAsNeedingAcknowledgement() throws Exception {
        // A captive portal answers every page with a redirect to its sign-in page (the help page here).
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + server.getPort() + "/support/help");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        portal.start();
        // The API authority is pointed at the portal and restored in finally even if the wait
        // fails, since the system property outlives this test.
        String authority = System.getProperty("app.api.authority");
        System.setProperty("app.api.authority", "127.0.0.1:" + portal.getAddress().getPort());
        try {
            openUploadManager();
            assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        } finally {
            System.setProperty("app.api.authority", authority);
            portal.stop(0);
        }
        // The dialog shows the connectivity_wifi_acknowledge text among its visible texts.
        assertTrue(AppHost.visibleTexts(host.dialog()).containsAll(AppHost.localeStrings(R.string.connectivity_wifi_acknowledge)));
    }

    @Test
    public void theUploadManagerFollowsTheCellularNetwork() {
        // With READ_PHONE_STATE granted, opening the upload manager must register a listener on
        // the telephony service.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        openUploadManager();
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        assertNotNull(shadowOf(phone).getListener());
    }

    /** A photo as the camera's save path stores it, its file at the path ListPhoto builds. */
    private static Photo queuePhoto(byte[] file) throws Exception {
        // Saved once to get an id, from which the names follow (id 5 gives 5.jpg and 5_thumb.jpg),
        // then saved again. Only the full-size file is written, after its parent directories are
        // made.
        Photo photo = new Photo(ContextData.getMyContextData(), 0, 0, 0);
        photo.save();
        photo.filename = photo.getId() + ".jpg";
        photo.thumbnail_name = photo.getId() + "_thumb.jpg";
        photo.filepath = VerifiedMobileApplication.getPhotoPath();
        photo.is_annotation = 0;
        photo.save();
        File full = new File(ListPhoto.buildFullsizeFilePath(photo.filepath, photo.filename));
        full.getParentFile().mkdirs();
        Files.write(full.toPath(), file);
        return photo;
    }

    private void openUploadManager() {
        host.click(R.id.camera_btnUpload);
        assertTrue(host.front() instanceof UploadManagerActivity);
    }

    /** Whether the upload button shows uploading as on. */
    private boolean uploadToggle() {
        return host.front().findViewById(R.id.upload_button).isSelected();
    }

    /** The file names in the list shown (pending or completed). */
    private List<String> shownRows() {
        ListView list = (ListView) host.front().findViewById(R.id.photos_to_upload_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Photo) list.getAdapter().getItem(i)).filename);
        }
        return names;
    }

    private static List<String> names(List<Photo> photos) {
        List<String> names = new ArrayList<>();
        for (Photo photo : photos) {
            names.add(photo.filename);
        }
        return names;
    }

    private String serverPhotos() {
        // Returns the raw body of the server's photo listing as the other-device user receives it.
        return user.get(UrlHelper.getPhotos(0, 30, UrlHelper.PhotoScope.All, 0));
    }

    private int serverPhotoCount() {
        // Splitting with limit -1 keeps trailing empty pieces, so n occurrences of the key give n
        // + 1 pieces. For example, three keys give 4 pieces and a count of 3, and a body without
        // the key gives 0.
        return serverPhotos().split("\"photobatch_id\"", -1).length - 1;
    }
}
