package com.alnonor.mobile.screens.dashboard;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.StubClient;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.preferences.PrefsFragment;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.expandablelistview.AccountPhotosFragment;
import com.alnonor.mobile.screens.expandablelistview.AssignedPhotosFragment;
import com.alnonor.mobile.screens.expandablelistview.HorizontalListViewLayout;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static com.alnonor.mobile.screens.dashboard.Dash.*;
import static org.junit.Assert.*;

/** The dashboard after login: the drawer, the account's and the assigned photo sets, help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {
    private static final int RED = 0xCC3322, GREEN = 0x33CC22, BLUE = 0x2233CC, MISC = 1;
    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.startServer();
        // Bo Ng puts two photos in WO-1001 (the red one assigned to Ann Lee), Ann one in WO-1002.
        StubClient colleague = new StubClient("testuser02", "secret02");
        colleague.uploadPhoto(WO_1001, RED, 7);
        colleague.uploadPhoto(WO_1001, GREEN);
        new StubClient("testuser01", "secret01").uploadPhoto(WO_1002, BLUE);
        host = signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment shown() {
        return host.front(LandingActivity.class).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The colours of the photos in the expanded set's strip, once they have loaded. */
    private List<Integer> strip() {
        host.runUntil(() -> !photos().contains(0), 5000);
        return photos();
    }

    private List<Integer> photos() {
        ExpandableListView list = (ExpandableListView) host.front().findViewById(R.id.listView);
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof HorizontalListViewLayout) {
                ListView cells = ((HorizontalListViewLayout) list.getChildAt(i)).mListView;
                for (int c = 0; c < cells.getChildCount(); c++) {
                    colours.add(shows(((android.view.ViewGroup) cells.getChildAt(c)).getChildAt(0)));
                }
            }
        }
        return colours;
    }

    @Test
    public void drawerShowsTheUserAndOpensEachScreen() {
        assertTrue(shown() instanceof AccountPhotosFragment);
        drawer(host, "Assigned Photos");
        assertTrue(shown() instanceof AssignedPhotosFragment);
        assertEquals("Assigned Photos", ((android.widget.TextView) host.front().findViewById(R.id.toolbar_title)).getText().toString());

        android.view.View drawer = openDrawer(host);
        List<String> header = AppHost.visibleTexts(drawer);
        assertEquals("Ann Lee", header.get(0));
        assertEquals("Acme Field", header.get(1));
        assertEquals(List.of("Account Photos", "Assigned Photos", "Settings", "Help", "Log Out"), header.subList(2, 7));
        // The avatar is the picture the server keeps for user 7.
        int avatar = colour((ImageView) drawer.findViewById(R.id.photoset_cell_thumbnail));
        assertTrue(Integer.toHexString(avatar), near(avatar, java.awt.Color.HSBtoRGB((7 * 0.618034f) % 1f, 0.45f, 0.85f)));

        drawer(host, "Settings");
        assertTrue(shown() instanceof PrefsFragment);
        drawer(host, "Help");
        Intent help = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString(), help.getDataString().endsWith("/support/help#"));
        assertEquals(200, StubClient.status(help.getDataString()));
        drawer(host, "Account Photos");
        assertTrue(shown() instanceof AccountPhotosFragment);
        drawer(host, "Log Out");
        assertTrue(AppHost.visibleTexts(host.dialog()).contains("Are you sure you want to log out?"));
    }

    /** The list's texts without the "who - when" lines. */
    private List<String> sets() {
        List<String> texts = AppHost.visibleTexts(host.front().findViewById(R.id.listView));
        texts.removeIf(t -> t.contains(" - "));
        return texts;
    }

    @Test
    public void accountSetsListTheirPhotos() {
        assertEquals(List.of("Miscellaneous", "Tap to add photos", "WO-1002", "1 photo", "WO-1001", "2 photos"), sets());
        host.tapText("WO-1001");
        List<Integer> photos = strip();
        assertEquals(2, photos.size());
        assertTrue(photos.toString(), photos.stream().anyMatch(c -> near(c, RED)) && photos.stream().anyMatch(c -> near(c, GREEN)));

        menu(host, R.id.action_sort);
        host.tapIn(host.dialog(), "Photo set name (A-Z)");
        assertEquals(List.of("Miscellaneous", "Tap to add photos", "WO-1001", "2 photos", "WO-1002", "1 photo"), sets().subList(0, 6));

        menu(host, R.id.action_toggle_empty_albums);
        assertEquals(List.of("WO-1001", "2 photos", "WO-1002", "1 photo"), sets().subList(0, 4));
        // The row that showed the empty set now shows WO-1001: a tap opens it, not "add photos".
        host.tapText("2 photos");
        assertNull(host.dialog());
        menu(host, R.id.action_toggle_empty_albums);
        assertEquals("Miscellaneous", sets().get(0));

        host.tapText("Tap to add photos");
        assertEquals(List.of("Add more photos to", "Miscellaneous", "Cancel", "Confirm"), AppHost.visibleTexts(host.dialog()));
        host.tapIn(host.dialog(), "Confirm");
        assertTrue(host.front() instanceof ContextDataActivity);
        assertTrue(host.texts().contains("Miscellaneous"));
        toDashboard(host);
        host.click(R.id.cam_button);
        assertTrue(host.front() instanceof CameraActivity);
        assertEquals("Miscellaneous", ContextData.getMyContextData().getWorkOrderNumber());
    }

    @Test
    public void assignedSetIdsComeLatestSharedFirst() throws Exception {
        // After the red photo in WO-1001, Bo shares one in WO-1002, then one in Miscellaneous.
        StubClient colleague = new StubClient("testuser02", "secret02");
        Thread.sleep(1100);
        colleague.uploadPhoto(WO_1002, GREEN, 7);
        Thread.sleep(1100);
        colleague.uploadPhoto(MISC, BLUE, 7);
        host = AppHost.launchNewProcess();
        assertTrue(host.runUntil(() -> DBPhotoHelper.getAssignedPhotoSetIDs().size() == 3, 20000));
        assertEquals(List.of(MISC, WO_1002, WO_1001), DBPhotoHelper.getAssignedPhotoSetIDs());
    }

    @Test
    public void assignedSetsShowWhatIsAssignedToTheUser() {
        drawer(host, "Assigned Photos");
        assertTrue(host.texts().contains("Acme Field"));
        assertEquals(List.of("WO-1001", "1 photo"), sets());
        // No account chosen: every account's assigned sets.
        assertEquals(1, DBPhotoHelper.getAssignedPhotoSetsCursor(0, ListSortTypes.SortType.SortTypeGeneric_Latest_Oldest).getCount());
        host.tapText("WO-1001");
        List<Integer> photos = strip();
        assertEquals(1, photos.size());
        assertTrue(near(photos.get(0), RED));

        menu(host, R.id.action_help);
        assertTrue(host.outside.get(host.outside.size() - 1).getDataString().endsWith("#sharedwithmeview"));
    }
}
