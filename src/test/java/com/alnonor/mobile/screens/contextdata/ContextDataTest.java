package com.alnonor.mobile.screens.contextdata;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.StubClient;
import com.alnonor.mobile.db.sugarorm.ContextData;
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
        host = new AppHost();
        host.signInToFirstScreen("testuser01", "secret01");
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
        host.back();
        host.click(R.id.camera_btnContextData);
        Activity screen = host.front();
        assertTrue(screen instanceof ContextDataActivity);
        pick(host, R.id.photo_set_row, "WO-1001");
        pick(host, R.id.category_row, "Roof");
        pick(host, R.id.subcategory_row, "Gutters");
        host.click(R.id.tags_row);
        host.tapText("damage");
        host.tapText("after");
        host.back();
        note(host, "north wall");
        host.click(R.id.assign_users_row);
        host.tapText("Bo Ng");
        host.back();
        String shown = host.texts();
        for (String value : new String[]{"WO-1001", "Roof", "Gutters", "damage", "after", "Bo Ng", "north wall"}) {
            assertTrue(value + " in " + shown, shown.contains(value));
        }

        host.back();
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
        host.click(R.id.tags_row);
        host.tapText("damage");
        host.back();
        String before = host.texts();

        host.click(R.id.photo_set_row);
        host.back();
        host.click(R.id.category_row);
        host.back();
        host.click(R.id.tags_row);
        host.back();
        note(host, "");
        assertEquals(before, host.texts());
        assertTrue(before.contains("Add Notes"));

        host.back();
        ContextData stored = stored();
        assertEquals("WO-1001", stored.getWorkOrderNumber());
        assertEquals("Roof", stored.getPhotoCategoryName(null));
        assertEquals("damage", stored.getCSVTags(null));
        assertEquals("", stored.getAdditionalComments());
    }

    @Test
    public void selectorsCreateAlbumCategoryAndTagOnTheServer() {
        create(R.id.photo_set_row, "WO-3001");
        create(R.id.category_row, "Attic");
        create(R.id.tags_row, "leak");
        String shown = host.texts();
        for (String value : new String[]{"WO-3001", "Attic", "leak"}) {
            assertTrue(value + " in " + shown, shown.contains(value));
        }
        StubClient user = new StubClient("testuser01", "secret01");
        assertTrue(user.get("/rest/sync/workorders?cursor=0&count=50").contains("\"WO-3001\""));
        assertTrue(user.get("/rest/sync/photo/categories?cursor=0&count=50").contains("\"Attic\""));
        assertTrue(user.get("/rest/sync/photo/tags?cursor=0&count=50").contains("\"leak\""));
    }

    /** Opens the row's selector, creates the entry there and leaves with it selected. */
    private void create(int row, String name) {
        host.click(row);
        shadowOf(host.front()).clickMenuItem(R.id.menu_create);
        assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        View dialog = host.dialog();
        ((EditText) dialog.findViewById(R.id.custom_dialog_enter_text)).setText(name);
        dialog.findViewById(R.id.custom_dialog_secondBtn).performClick();
        assertTrue(host.runUntil(() -> host.dialog() == null && host.texts().contains(name), 10000));
        assertTrue(name, checked(host, name));
        host.back();
    }

    @Test
    @Config(shadows = JpegCamera.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playbackShowsAPhotosContextDataReadOnly() {
        pick(host, R.id.photo_set_row, "WO-1001");
        pick(host, R.id.category_row, "Roof");
        note(host, "north wall");
        host.back();
        capture(host, 1);
        host.click(R.id.camera_btnContextData);
        note(host, "south wall");
        host.back();
        host.click(R.id.camera_btnThumbnail);
        assertTrue(host.runUntil(() -> host.front() instanceof PlaybackActivity, 5000));
        host.front().getWindow().getDecorView().findViewWithTag("footer_context_data").performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof ReadOnlyContextDataActivity, 5000));
        String shown = host.texts();
        for (String value : new String[]{"WO-1001", "Roof", "north wall", "Ann Lee"}) {
            assertTrue(value + " in " + shown, shown.contains(value));
        }
        assertFalse(host.front().findViewById(R.id.notes_row).performClick());
    }
}
