/*
 * Playback tests for photos just taken. Setup signs in, picks WO-1001 from the context screen,
 * opens the camera and captures three photos, pointing the shadowed JpegCamera at one of three
 * colours before each capture, so the photo saved i-th is expected to show COLOURS[i]. The tests
 * read the saved files back, check a LoadingImageView whose loads overlap, and delete photos
 * through the tile selection and from the full view. Each deletion is checked against database
 * rows, files on disk and the grid. Helpers find a tile by index and press the Delete button of
 * the confirmation dialog.
 */
package com.alnonor.mobile.screens.playback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.camera.JpegCamera;
import com.alnonor.mobile.ui.LoadingImageView;
import com.alnonor.mobile.webservices.BitmapCacheLru;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

import static com.alnonor.mobile.screens.contextdata.Screens.capture;
import static com.alnonor.mobile.screens.dashboard.Dash.*;
import static org.junit.Assert.*;

/** Playback of the photos just taken with the camera: full view, tiles, deleting some. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = JpegCamera.class)
public class TakenPhotosTest {
    /**
     * Opaque ARGB colours; the index matches the capture order.
     */
    private static final int[] COLOURS = {0xFFCC3322, 0xFF33CC22, 0xFF2233CC};
    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.startServer();
        host = signIn();
        host.click(R.id.context_button);
        host.click(R.id.photo_set_row);
        host.tapText("WO-1001");
        toDashboard(host);
        host.click(R.id.cam_button);
        assertTrue(host.front() instanceof CameraActivity);
        for (int i = 0; i < COLOURS.length; i++) {
            JpegCamera.pointAt(COLOURS[i]);
            capture(host, i + 1);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private GridCell tile(int index) {
        // Row 0 of the grid holds no tiles, and tiles fill the later rows three at a time. For
        // example, index 4 gives row 1 + 4 / 3 = 2 and column 4 % 3 = 1.
        ViewGroup row = (ViewGroup) ((ViewGroup) tagged(host, "photo_grid")).getChildAt(1 + index / 3);
        return (GridCell) row.getChildAt(index % 3);
    }

    /** Taps the dialog's Delete button (its title says Delete too). */
    private void confirmDelete() {
        // The dialog's title also reads Delete, so the button is found instead as child 1 under
        // the Cancel button's parent.
        View cancel = AppHost.find(host.dialog(), "Cancel");
        host.tapIn(((ViewGroup) cancel.getParent()).getChildAt(1), "Delete");
    }

    @Test
    public void savedPhotosReadBackAndALateDecodeLeavesTheLastOneShown() {
        List<Photo> photos = Photo.listAll(Photo.class);
        for (int i = 0; i < COLOURS.length; i++) {
            // The centre pixel of each decoded file must match the colour used for that capture in
            // listAll order.
            Bitmap image = ListPhoto.getImage(photos.get(i));
            assertTrue(near(image.getPixel(image.getWidth() / 2, image.getHeight() / 2), COLOURS[i]));
        }
        // A reused view asks for the first photo's file, then for the cached second one, before
        // the first has been decoded.
        Activity activity = host.front();
        LoadingImageView view = new LoadingImageView(activity);
        String first = ListPhoto.buildFullsizeFilePath(photos.get(0).filepath, photos.get(0).filename);
        String second = ListPhoto.buildFullsizeFilePath(photos.get(1).filepath, photos.get(1).filename);
        // The view first shows the second photo. It is then asked for the undecoded first photo
        // and at once for the cached second one. Once the first photo's bitmap reaches the cache
        // by file name and 300 ms more pass, the view must still show the second, so the late
        // decode has not replaced it.
        view.loadPhoto(activity, second, 100);
        assertTrue(host.runUntil(() -> near(shows(view), COLOURS[1]), 5000));
        view.loadPhoto(activity, first, 100);
        view.loadPhoto(activity, second, 100);
        assertTrue(host.runUntil(() -> BitmapCacheLru.getCachedBitmap(new File(first).getName()) != null, 5000));
        host.run(300);
        assertTrue(near(shows(view), COLOURS[1]));
    }

    @Test
    public void twoSelectedPhotosAreGoneAfterConfirming() {
        host.click(R.id.camera_btnThumbnail);
        assertTrue(host.front() instanceof PlaybackActivity);
        // The last photo taken, full size, then the tiles of all three.
        View full = tagged(host, "photo_full_image");
        // The thumbnail opens the full view on the last photo taken.
        assertTrue(host.runUntil(() -> near(shows(full), COLOURS[2]), 5000));
        host.click(tagged(host, "footer_show_tiles"));
        assertFalse(full.isShown());
        // Only the third tile is waited for; all three are then checked by index.
        host.runUntil(() -> shows(tile(2).getImageView()) != 0, 5000);
        for (int i = 0; i < 3; i++) {
            assertTrue(near(shows(tile(i).getImageView()), COLOURS[i]));
        }

        List<Photo> photos = Photo.listAll(Photo.class);
        host.tapText("Select");
        View trash = host.front().findViewById(R.id.trash_button);
        assertTrue(trash.isShown());
        // In select mode the trash shows but stays disabled until a tile is selected.
        assertFalse(trash.isEnabled());
        host.click(tile(0));
        host.click(tile(1));
        assertTrue(trash.isEnabled());
        host.click(trash);
        // Title, count, then the two buttons; the count is plural for two photos.
        assertEquals(List.of("Delete", "2 photos", "Cancel", "Delete"), AppHost.visibleTexts(host.dialog()));
        host.tapIn(host.dialog(), "Cancel");
        // Cancel deletes nothing.
        assertEquals(3, Photo.count(Photo.class));
        host.click(trash);
        confirmDelete();
        assertTrue(host.runUntil(() -> Photo.count(Photo.class) == 1, 5000));

        // The one row left is the third photo, and both the full-size files and the thumbnails of
        // the first two are removed.
        assertEquals(photos.get(2).getId(), Photo.listAll(Photo.class).get(0).getId());
        for (Photo gone : photos.subList(0, 2)) {
            assertFalse(new File(ListPhoto.buildFullsizeFilePath(gone.filepath, gone.filename)).exists());
            assertFalse(new File(ListPhoto.buildThumbnailPath(gone.thumbnail_name)).exists());
        }
        // The grid refills, with the remaining photo now in tile 0 and tile 1 hidden. Select mode
        // ends: the trash is hidden and Select shows again.
        assertTrue(near(shows(tile(0).getImageView()), COLOURS[2]));
        assertFalse(tile(1).isShown());
        assertFalse(trash.isShown());
        assertTrue(host.texts().contains("Select"));
    }

    @Test
    public void theTrashOfTheFullViewDeletesThatPhotoAndAnEmptyGridReturnsToTheCamera() {
        host.click(R.id.camera_btnThumbnail);
        Photo last = Photo.listAll(Photo.class).get(2);
        host.click(tagged(host, "footer_trash"));
        // The count is singular for one photo.
        assertEquals(List.of("Delete", "1 photo", "Cancel", "Delete"), AppHost.visibleTexts(host.dialog()));
        confirmDelete();
        // Checked right after confirming: the full view closes, and the photo's row, file and tile
        // are gone.
        assertFalse(tagged(host, "photo_full_image").isShown());
        assertEquals(2, Photo.count(Photo.class));
        assertNull(Photo.findById(Photo.class, last.getId()));
        assertFalse(new File(ListPhoto.buildFullsizeFilePath(last.filepath, last.filename)).exists());
        assertFalse(tile(2).isShown());

        host.tapText("Select");
        host.click(tile(0));
        host.click(tile(1));
        host.click(R.id.trash_button);
        confirmDelete();
        // Deleting the last two photos leaves none, and the screen returns to the camera.
        assertTrue(host.runUntil(() -> Photo.count(Photo.class) == 0, 5000));
        assertTrue(host.front() instanceof CameraActivity);
    }
}
