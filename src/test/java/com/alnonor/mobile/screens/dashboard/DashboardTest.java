/*
 * Drives the dashboard through AppHost under Robolectric with native graphics, against a stub
 * server that setUp seeds with three photos from two users before the test user signs in with
 * Dash.signIn. Tests read the app's state back from its views: shown() gives the fragment in the
 * landing screen's container, photos() walks each visible strip for the centre colour of every
 * cell, and sets() reads the list's texts. Colours are compared with Dash.near, not exactly,
 * because stored photos drift slightly. The later tests build HorizontalListViewLayout and the
 * animation adapters by hand and size them with lay(), so strip and row behaviour is checked
 * without the server.
 */
package com.alnonor.mobile.screens.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.StubClient;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.preferences.PrefsFragment;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.expandablelistview.AccountPhotosFragment;
import com.alnonor.mobile.screens.expandablelistview.AnimationAdapter;
import com.alnonor.mobile.screens.expandablelistview.AnimationCursorAdapter;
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
    /**
     * The channels of each colour differ widely, so near() with its tolerance of 12 cannot confuse
     * one photo with another; MISC is passed where the WO ids are passed, as a set's server id.
     */
    private static final int RED = 0xCC3322, GREEN = 0x33CC22, BLUE = 0x2233CC, MISC = 1;
    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.startServer();
        // Bo Ng puts two photos in WO-1001 (the red one assigned to Ann Lee), Ann one in WO-1002.
        StubClient colleague = new StubClient("testuser02", "secret02");
        // The trailing 7 is the user whose avatar the drawer shows for the signed-in user; only
        // this upload carries it, and assignedSetsShowWhatIsAssignedToTheUser expects exactly this
        // red photo.
        colleague.uploadPhoto(WO_1001, RED, 7);
        colleague.uploadPhoto(WO_1001, GREEN);
        new StubClient("testuser01", "secret01").uploadPhoto(WO_1002, BLUE);
        // Sign-in comes after the uploads so that the first sync already brings all three photos.
        host = signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The drawer swaps fragments into R.id.container, so this fragment tells which drawer item is
     * showing.
     */
    private Fragment shown() {
        return host.front(LandingActivity.class).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The colours of the photos in the expanded set's strip, once they have loaded. */
    private List<Integer> strip() {
        // shows() reports 0 while a cell is still loading, so this waits up to 5 s for every cell
        // to have a colour; on timeout the zeros are returned and the colour checks fail on them.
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
                    // Child 0 of each cell is the LoadingImageView that shows() expects; only
                    // cells the list has laid out are counted.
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
        // The first two header texts are the user's name and company, followed by the five items
        // in this order.
        assertEquals(List.of("Account Photos", "Assigned Photos", "Settings", "Help", "Log Out"), header.subList(2, 7));
        // The avatar is the picture the server keeps for user 7.
        int avatar = colour((ImageView) drawer.findViewById(R.id.photoset_cell_thumbnail));
        // near() compares only the three low bytes, so the alpha byte that getRGB() sets does not
        // matter.
        assertTrue(Integer.toHexString(avatar), near(avatar, StubServer.avatarColour(7).getRGB()));

        drawer(host, "Settings");
        assertTrue(shown() instanceof PrefsFragment);
        drawer(host, "Help");
        // The help item sends its page out of the app, so the last Intent in host.outside is the
        // one to check.
        Intent help = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString(), help.getDataString().endsWith("/support/help#"));
        // Fetching the link from the stub server proves it points at a page the server actually
        // serves.
        assertEquals(200, StubClient.status(help.getDataString()));
        drawer(host, "Account Photos");
        assertTrue(shown() instanceof AccountPhotosFragment);
        drawer(host, "Log Out");
        // Log Out only asks for confirmation here; the test does not confirm, so the session stays
        // open.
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
        // Before any sort is chosen, WO-1002, whose photo was uploaded last, comes before WO-1001;
        // the empty Miscellaneous set sits on top with its add-photos hint.
        assertEquals(List.of("Miscellaneous", "Tap to add photos", "WO-1002", "1 photo", "WO-1001", "2 photos"), sets());
        host.tapText("WO-1001");
        List<Integer> photos = strip();
        assertEquals(2, photos.size());
        assertTrue(photos.toString(), photos.stream().anyMatch(c -> near(c, RED)) && photos.stream().anyMatch(c -> near(c, GREEN)));

        menu(host, R.id.action_sort);
        host.tapIn(host.dialog(), "Photo set name (A-Z)");
        // Only the first six texts are compared; under the A-Z sort Miscellaneous still comes
        // first.
        assertEquals(List.of("Miscellaneous", "Tap to add photos", "WO-1001", "2 photos", "WO-1002", "1 photo"), sets().subList(0, 6));

        // The toggle hides the empty Miscellaneous set; the second toggle below brings it back.
        menu(host, R.id.action_toggle_empty_albums);
        assertEquals(List.of("WO-1001", "2 photos", "WO-1002", "1 photo"), sets().subList(0, 4));
        // The row that showed the empty set now shows WO-1001: a tap opens it, not "add photos".
        host.tapText("2 photos");
        // No dialog means the reused row now opens WO-1001 rather than offering to add photos to
        // the hidden set.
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
        // The set confirmed in the dialog must still be the camera's context after going back to
        // the dashboard.
        assertEquals("Miscellaneous", ContextData.getMyContextData().getWorkOrderNumber());
    }

    @Test
    public void assignedSetIdsComeLatestSharedFirst() throws Exception {
        // After the red photo in WO-1001, Bo shares one in WO-1002, then one in Miscellaneous.
        StubClient colleague = new StubClient("testuser02", "secret02");
        // The pauses of over a second put the three uploads in different seconds, so their share
        // times can be ordered.
        Thread.sleep(1100);
        colleague.uploadPhoto(WO_1002, GREEN, 7);
        Thread.sleep(1100);
        colleague.uploadPhoto(MISC, BLUE, 7);
        // A new process syncs again from the server and picks up the two new shares; the wait
        // allows up to 20 s for all three set ids.
        host = AppHost.launchNewProcess();
        assertTrue(host.runUntil(() -> DBPhotoHelper.getAssignedPhotoSetIDs().size() == 3, 20000));
        // Newest share first: MISC was uploaded last, then WO-1002, then the red photo from setUp
        // in WO-1001.
        assertEquals(List.of(MISC, WO_1002, WO_1001), DBPhotoHelper.getAssignedPhotoSetIDs());
    }

    @Test
    public void assignedSetsShowWhatIsAssignedToTheUser() {
        drawer(host, "Assigned Photos");
        assertTrue(host.texts().contains("Acme Field"));
        // Only WO-1001 is listed, with one photo, because only the red upload was assigned to user
        // 7.
        assertEquals(List.of("WO-1001", "1 photo"), sets());
        // No account chosen: every account's assigned sets.
        assertEquals(1, DBPhotoHelper.getAssignedPhotoSetsCursor(0, ListSortTypes.SortType.SortTypeGeneric_Latest_Oldest).getCount());
        host.tapText("WO-1001");
        List<Integer> photos = strip();
        assertEquals(1, photos.size());
        assertTrue(near(photos.get(0), RED));

        menu(host, R.id.action_help);
        // The options menu's help opens a link whose anchor belongs to the assigned view, unlike
        // the drawer's "/support/help#".
        assertTrue(host.outside.get(host.outside.size() - 1).getDataString().endsWith("#sharedwithmeview"));
    }

    @Test
    public void collapsedSetsHideTheirStripAndAStripBoundAgainClosesItsOldPhotos() {
        // Frames are drawn first so the list has laid out its rows; every row's strip must be GONE
        // while its set is collapsed.
        frames(host, 300);
        ExpandableListView list = (ExpandableListView) host.front().findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.photos_list).getVisibility());
        }

        host.tapText("WO-1001");
        assertEquals(2, strip().size());
        // Keeps the first strip's cursor; collapsing and expanding again binds the strip to a new
        // one, and the old cursor must then be closed.
        Cursor photos = ((CursorAdapter) stripList().getAdapter()).getCursor();
        host.tapText("WO-1001");
        host.tapText("WO-1001");
        assertEquals(2, strip().size());
        assertTrue(photos.isClosed());
    }

    /**
     * Returns the strip of the first expanded set among the visible rows, or null when none is
     * expanded.
     */
    private ListView stripList() {
        ExpandableListView list = (ExpandableListView) host.front().findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof HorizontalListViewLayout) {
                return ((HorizontalListViewLayout) list.getChildAt(i)).mListView;
            }
        }
        return null;
    }

    /** Measures and lays out the view 400 px wide, this high (0: as high as it needs). */
    private static void lay(View view, int height) {
        // The width is always exactly 400; a height of 0 becomes UNSPECIFIED, so the measured
        // height is what the content needs, and layout then uses that height.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, height == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, view.getMeasuredHeight());
    }

    @Test
    public void aStripShowsItsAdaptersRowsAsTheyChange() {
        // A mutable list so rows can be changed and added after the first layout.
        List<String> words = new ArrayList<>(List.of("one", "two"));
        BaseAdapter rows = new BaseAdapter() {
            public int getCount() { return words.size(); }
            public Object getItem(int position) { return words.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                // Made without a parent, so without layout params; the first is as high as the strip.
                TextView text = new TextView(parent.getContext());
                text.setText(words.get(position));
                if (position == 0) {
                    text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                return text;
            }
        };
        HorizontalListViewLayout strip = new HorizontalListViewLayout(host.front());
        strip.setAdapter(rows);
        lay(strip, 0);
        // Row 1 is changed and row 2 added after the first layout; after notifying and laying out
        // again, all three must be shown with the new text.
        words.set(1, "two!");
        words.add("three");
        rows.notifyDataSetChanged();
        lay(strip, 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < strip.mListView.getChildCount(); i++) {
            // Each strip cell wraps the adapter's view, so the TextView is child 0 of the cell.
            shown.add(((TextView) ((ViewGroup) strip.mListView.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        assertEquals(List.of("one", "two!", "three"), shown);
        // With the height unspecified, row 0's MATCH_PARENT must not make the strip grow; it has
        // to stay under 200 px.
        assertTrue(String.valueOf(strip.getMeasuredHeight()), strip.getMeasuredHeight() < 200);
    }

    /** A list in the box that animated rows are drawn in, its rows 100 px high. */
    private static ListView animatedList(Context context) {
        // The list is given a RelativeLayout parent, and lay() sizes that parent, not the list.
        RelativeLayout box = new RelativeLayout(context);
        ListView list = new ListView(context);
        list.setDivider(null);
        box.addView(list, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return list;
    }

    private static View row(Context context) {
        View row = new View(context);
        // Every row is exactly 100 px high, so scroll offsets are whole multiples of 100.
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        return row;
    }

    @Test
    public void animatedListsKeepTheirRowHeightsDividersAndRows() {
        Activity screen = host.front();
        ListView cursorList = animatedList(screen);
        // Eight rows with only an _id column; newView and bindView below ignore the cursor's
        // values.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        for (int i = 0; i < 8; i++) {
            cursor.addRow(new Object[]{i});
        }
        AnimationCursorAdapter cursorRows = new AnimationCursorAdapter(screen, cursor, false, cursorList) {
            protected View getViewForItem(Object item, View convertView) { return row(screen); }
            public View newView(Context context, Cursor c, ViewGroup parent) { return row(screen); }
            public void bindView(View view, Context context, Cursor c) { }
        };
        cursorList.setAdapter(cursorRows);
        // The box is 250 px high, so only two and a half rows fit; selecting row 3 and laying out
        // again scrolls the list.
        lay((View) cursorList.getParent(), 250);
        cursorList.setSelection(3);
        lay((View) cursorList.getParent(), 250);
        // Rows 0 to 2 were shown before the list went on to row 3.
        assertEquals(300, cursorRows.getListScrollY());
        cursorList.setSelection(0);
        lay((View) cursorList.getParent(), 250);
        // After 700 ms the row-in animation has to be over, leaving row 1 with no vertical offset.
        cursorRows.animateRowsIn(0, List.of("new"));
        host.run(700);
        assertEquals(0f, cursorList.getChildAt(1).getTranslationY(), 0f);

        ListView list = animatedList(screen);
        // With a 5 px divider, the divider height must be the same while the animation runs and
        // after it ends.
        list.setDivider(new ColorDrawable(Color.GRAY));
        list.setDividerHeight(5);
        AnimationAdapter rows = new AnimationAdapter(screen, list) {
            public int getCount() { return 8; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) { return row(screen); }
            protected View getViewForItem(Object item, View convertView) { return row(screen); }
        };
        list.setAdapter(rows);
        lay((View) list.getParent(), 250);
        rows.animateRowsIn(0, List.of("new"));
        assertEquals(5, list.getDividerHeight());
        host.run(700);
        assertEquals(5, list.getDividerHeight());
        assertEquals(0f, list.getChildAt(1).getTranslationY(), 0f);
    }
}
