package com.alnonor.mobile.screens.uploadmanager;

import android.Manifest;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.dashboard.LandingActivity;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.UrlHelper;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import stubserver.StubServer;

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

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.startServer();
        host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch();
        host.run(300);
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(() -> host.front() instanceof ContextDataActivity, 30000));
        host.front().onBackPressed();
        assertTrue(host.runUntil(() -> host.front() instanceof CameraActivity, 5000));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void queuedPhotosUploadInOneBatchAndClearCompletedEmptiesTheList() throws Exception {
        byte[][] jpegs = {jpeg(0xcc2200), jpeg(0x22cc00), jpeg(0x0022cc)};
        List<Photo> photos = new ArrayList<>();
        for (byte[] jpeg : jpegs) {
            photos.add(queuePhoto(jpeg));
        }
        openUploadManager();
        assertEquals(names(photos), shownRows());

        click(R.id.upload_button);
        assertTrue(host.runUntil(() -> shownRows().isEmpty() && !uploadToggle(), 20000));

        for (int i = 0; i < jpegs.length; i++) {
            Photo photo = Photo.findById(Photo.class, photos.get(i).getId());
            assertEquals(Photo.LIFECYCLE_UPLOADED, photo.photolifecycle);
            assertEquals(System.currentTimeMillis() / 1000, photo.sync_date, 60);
            assertArrayEquals(jpegs[i], get(UrlHelper.getImageUrl(photo.photo_id, 64, false)));
        }
        Set<String> batches = new HashSet<>();
        for (Matcher m = Pattern.compile("\"photobatch_id\":(\\d+)").matcher(serverPhotos()); m.find(); ) {
            batches.add(m.group(1));
        }
        assertEquals(1, batches.size());
        assertEquals(3, serverPhotoCount());

        click(R.id.completed_list_button);
        assertEquals(names(photos), shownRows());
        Toolbar toolbar = (Toolbar) host.front().findViewById(R.id.verified_toolbar);
        MenuItem clear = toolbar.getMenu().findItem(R.id.clear_all_menu);
        assertTrue(clear.isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.clear_all_menu, 0);
        host.run(200);
        tapDialog("UploadManagerFragment", "Confirm");
        assertTrue(shownRows().isEmpty());
        assertFalse(clear.isVisible());
        assertEquals(Photo.LIFECYCLE_ACKNOWLEDGED, Photo.findById(Photo.class, photos.get(0).getId()).photolifecycle);
    }

    @Test
    public void nothingIsSentWithoutWifiAndTheQueueResumesWhenWifiReturns() throws Exception {
        List<Photo> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            photos.add(queuePhoto(jpeg(0x404040 * (i + 1))));
        }
        openUploadManager();

        // Wi-Fi drops (the phone falls back to mobile data) just as the upload starts.
        host.front().findViewById(R.id.upload_button).performClick();
        host.setWifi(false);
        host.run(1000);
        assertTrue(AppHost.visibleTexts(host.front().getWindow().getDecorView()).contains("Offline"));
        assertFalse(host.front().findViewById(R.id.upload_button).isEnabled());
        int sent = serverPhotoCount();
        assertTrue(sent < 3);
        host.run(1000);
        assertEquals(sent, serverPhotoCount());

        host.setWifi(true);
        assertTrue(host.runUntil(() -> shownRows().isEmpty() && !uploadToggle(), 20000));
        assertTrue(AppHost.visibleTexts(host.front().getWindow().getDecorView()).contains("Online"));
        assertEquals(3, serverPhotoCount());
        for (Photo photo : photos) {
            assertEquals(Photo.LIFECYCLE_UPLOADED, Photo.findById(Photo.class, photo.getId()).photolifecycle);
        }
    }

    @Test
    public void aPhotoTheServerRefusesIsOfferedForDeleteOrSkip() throws Exception {
        Photo broken = queuePhoto("not a picture".getBytes(StandardCharsets.UTF_8));
        Photo good = queuePhoto(jpeg(0x808080));
        openUploadManager();

        click(R.id.upload_button);
        assertTrue(host.runUntil(() -> dialog("UPLOAD_FAIL") != null, 20000));
        tapDialog("UPLOAD_FAIL", "Skip");
        assertFalse(uploadToggle());
        assertEquals(names(List.of(broken, good)), shownRows());

        click(R.id.upload_button);
        assertTrue(host.runUntil(() -> dialog("UPLOAD_FAIL") != null, 20000));
        tapDialog("UPLOAD_FAIL", "Delete");
        assertNull(Photo.findById(Photo.class, broken.getId()));
        assertEquals(names(List.of(good)), shownRows());

        click(R.id.upload_button);
        assertTrue(host.runUntil(() -> shownRows().isEmpty() && !uploadToggle(), 20000));
        assertEquals(1, serverPhotoCount());
    }

    @Test
    public void uploadNowInTheLogoutDialogSendsTheQueue() throws Exception {
        Photo photo = queuePhoto(jpeg(0x123456));
        host.front().findViewById(R.id.camera_btnClose).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof LandingActivity, 5000));
        ListView drawer = (ListView) ((FragmentActivity) host.front()).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if ("Log Out".contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
            }
        }
        host.run(300);
        tapDialog("LogoutDialog", "Upload Now");
        assertTrue(host.runUntil(() -> Photo.findById(Photo.class, photo.getId()).photolifecycle == Photo.LIFECYCLE_UPLOADED, 20000));
        assertEquals(1, serverPhotoCount());
    }

    /** A photo as the camera's save path stores it, its file at the path ListPhoto builds. */
    private static Photo queuePhoto(byte[] file) throws Exception {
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

    private static byte[] jpeg(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void openUploadManager() {
        host.front().findViewById(R.id.camera_btnUpload).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof UploadManagerActivity, 5000));
        host.run(300);
    }

    private void click(int id) {
        assertTrue(host.front().findViewById(id).isEnabled());
        host.front().findViewById(id).performClick();
        host.run(200);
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

    private Dialog dialog(String tag) {
        CustomDialog fragment = (CustomDialog) ((FragmentActivity) host.front()).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing() ? fragment.getDialog() : null;
    }

    private void tapDialog(String tag, String button) {
        Dialog dialog = dialog(tag);
        assertNotNull(tag, dialog);
        for (int id : new int[]{R.id.custom_dialog_firstBtn, R.id.custom_dialog_secondBtn}) {
            Button b = (Button) dialog.findViewById(id);
            if (b.isShown() && button.contentEquals(b.getText())) {
                b.performClick();
                host.run(300);
                return;
            }
        }
        fail("no button " + button);
    }

    private String serverPhotos() throws Exception {
        return new String(get(UrlHelper.getPhotos(0, 30, UrlHelper.PhotoScope.All, 0)), StandardCharsets.UTF_8);
    }

    private int serverPhotoCount() throws Exception {
        return serverPhotos().split("\"photobatch_id\"", -1).length - 1;
    }

    /** A GET with the signed-in user's token, as the app's own requests carry it. */
    private byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("x-auth", CacheManager.getInstance(host.app).getAuthToken());
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
