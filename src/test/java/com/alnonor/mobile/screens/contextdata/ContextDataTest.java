package com.alnonor.mobile.screens.contextdata;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.camera.JpegCamera;
import com.alnonor.mobile.screens.playback.PlaybackActivity;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

import static com.alnonor.mobile.screens.contextdata.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContextDataTest {
    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.startServer();
        host = signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The stored context data of testuser01, read back from the database. */
    private static ContextData stored() {
        return ContextData.getCurrentContextDataForUser(7);
    }

    @Test
    public void choicesAreKeptAndTheCameraGetsThem() {
        back(host);
        click(host, R.id.camera_btnContextData);
        Activity screen = host.front();
        assertTrue(screen instanceof ContextDataActivity);
        pick(host, R.id.photo_set_row, "WO-1001");
        pick(host, R.id.category_row, "Roof");
        pick(host, R.id.subcategory_row, "Gutters");
        click(host, R.id.tags_row);
        tapText(host, "damage");
        tapText(host, "after");
        back(host);
        note(host, "north wall");
        click(host, R.id.assign_users_row);
        tapText(host, "Bo Ng");
        back(host);
        String shown = texts(host);
        for (String value : new String[]{"WO-1001", "Roof", "Gutters", "damage", "after", "Bo Ng", "north wall"}) {
            assertTrue(value + " in " + shown, shown.contains(value));
        }

        back(host);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(host.front() instanceof CameraActivity);
        assertTrue(host.front().findViewById(R.id.camera_btnCapture).isEnabled());
        assertTrue(host.runUntil(() -> stored().getAssignedUsers().size() == 1, 5000));
        ContextData stored = stored();
        assertEquals("WO-1001", stored.getWorkOrderNumber());
        assertEquals("Roof", stored.getPhotoCategoryName(null));
        assertEquals("Gutters", stored.getPhotoSubCategoryName(null));
        assertTrue(stored.getCSVTags(null).matches("damage, after|after, damage"));
        assertEquals("Bo Ng", stored.getCSVContacts(null));
        assertEquals("north wall", stored.getAdditionalComments());
    }

    @Test
    public void anEmptyNoteAndACancelledSelectorChangeNothing() {
        pick(host, R.id.photo_set_row, "WO-1001");
        pick(host, R.id.category_row, "Roof");
        click(host, R.id.tags_row);
        tapText(host, "damage");
        back(host);
        String before = texts(host);

        click(host, R.id.photo_set_row);
        back(host);
        click(host, R.id.category_row);
        back(host);
        click(host, R.id.tags_row);
        back(host);
        note(host, "");
        assertEquals(before, texts(host));
        assertTrue(before.contains("Add Notes"));

        back(host);
        ContextData stored = stored();
        assertEquals("WO-1001", stored.getWorkOrderNumber());
        assertEquals("Roof", stored.getPhotoCategoryName(null));
        assertEquals("damage", stored.getCSVTags(null));
        assertEquals("", stored.getAdditionalComments());
    }

    @Test
    public void selectorsCreateAlbumCategoryAndTagOnTheServer() throws Exception {
        create(R.id.photo_set_row, "WO-3001");
        create(R.id.category_row, "Attic");
        create(R.id.tags_row, "leak");
        String shown = texts(host);
        for (String value : new String[]{"WO-3001", "Attic", "leak"}) {
            assertTrue(value + " in " + shown, shown.contains(value));
        }
        assertTrue(fromServer("/sync/workorders?cursor=0&count=50").contains("\"WO-3001\""));
        assertTrue(fromServer("/sync/photo/categories?cursor=0&count=50").contains("\"Attic\""));
        assertTrue(fromServer("/sync/photo/tags?cursor=0&count=50").contains("\"leak\""));
    }

    /** Opens the row's selector, creates the entry there and leaves with it selected. */
    private void create(int row, String name) {
        click(host, row);
        shadowOf(host.front()).clickMenuItem(R.id.menu_create);
        assertTrue(host.runUntil(() -> dialog(host) != null, 5000));
        Dialog dialog = dialog(host);
        ((EditText) dialog.findViewById(R.id.custom_dialog_enter_text)).setText(name);
        dialog.findViewById(R.id.custom_dialog_secondBtn).performClick();
        assertTrue(host.runUntil(() -> dialog(host) == null && texts(host).contains(name), 10000));
        assertTrue(name, checked(host, name));
        back(host);
    }

    @Test
    @Config(shadows = JpegCamera.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playbackShowsAPhotosContextDataReadOnly() {
        pick(host, R.id.photo_set_row, "WO-1001");
        pick(host, R.id.category_row, "Roof");
        note(host, "north wall");
        back(host);
        click(host, R.id.camera_btnCapture);
        assertTrue(host.runUntil(() -> Photo.count(Photo.class) == 1, 10000));
        click(host, R.id.camera_btnContextData);
        note(host, "south wall");
        back(host);
        click(host, R.id.camera_btnThumbnail);
        assertTrue(host.runUntil(() -> host.front() instanceof PlaybackActivity, 5000));
        host.front().getWindow().getDecorView().findViewWithTag("footer_context_data").performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof ReadOnlyContextDataActivity, 5000));
        String shown = texts(host);
        for (String value : new String[]{"WO-1001", "Roof", "north wall", "Ann Lee"}) {
            assertTrue(value + " in " + shown, shown.contains(value));
        }
        assertFalse(host.front().findViewById(R.id.notes_row).performClick());
    }
}
