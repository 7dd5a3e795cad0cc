/*
 * Robolectric tests of the context data screen and its selectors, driven through AppHost against a
 * stub server. They check that picks are kept and passed to the camera, that cancelled or empty
 * input changes nothing, and that entries created in a selector reach the server. They also cover
 * read-only playback, screen rotation, the tag and user lists, a permission rationale and the
 * alphabetical index. Each test starts a fresh process and server in setUp, signs in, and stops
 * the server in tearDown.
 */
package com.alnonor.mobile.screens.contextdata;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.ListAdapter.ListSortTypes.SortType;
import com.alnonor.mobile.StubClient;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.camera.JpegCamera;
import com.alnonor.mobile.screens.contextdata.arrayadapters.AbstractSelectorCursorAdapter;
import com.alnonor.mobile.screens.contextdata.phototag.ListPhotoTag;
import com.alnonor.mobile.screens.customview.AlphabeticalSortList;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.screens.customview.IndexBaseAdapter;
import com.alnonor.mobile.screens.customview.SearchViewBase;
import com.alnonor.mobile.screens.playback.PlaybackActivity;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.utils.OSPermissionHelper;
import com.alnonor.mobile.webservices.sync.SyncManagerService;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.alnonor.mobile.screens.contextdata.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContextDataTest {
    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() {
        // A new process comes before the server and host, so no state from an earlier test
        // remains.
        AppHost.newProcess();
        server = AppHost.startServer();
        host = new AppHost();
        host.signInToFirstScreen("testuser01", "secret01");
    }

    @After
    public void tearDown() {
        // Stops the stub server setUp started.
        server.stop();
    }

    /** The stored context data of testuser01, read back from the database. */
    private static ContextData stored() {
        // Reads from the database on each call, so a polling loop sees writes that happened in
        // between.
        return ContextData.getCurrentContextDataForUser(7);
    }

    @Test
    public void choicesAreKeptAndTheCameraGetsThem() {
        host.back();
        host.click(R.id.camera_btnContextData);
        // The screen is kept so its result code can be read after it closes.
        Activity screen = host.front();
        assertTrue(screen instanceof ContextDataActivity);
        pick(host, R.id.photo_set_row, "WO-1001");
        pick(host, R.id.category_row, "Roof");
        pick(host, R.id.subcategory_row, "Gutters");
        host.click(R.id.tags_row);
        // Two tags are ticked, so the stored CSV holds both.
        host.tapText("damage");
        host.tapText("after");
        host.back();
        note(host, "north wall");
        host.click(R.id.assign_users_row);
        host.tapText("Bo Ng");
        host.back();
        // Every pick must be visible on the context data screen before leaving it.
        String shown = host.texts();
        for (String value : new String[]{"WO-1001", "Roof", "Gutters", "damage", "after", "Bo Ng", "north wall"}) {
            assertTrue(value + " in " + shown, shown.contains(value));
        }

        host.back();
        // Leaving with back still reports RESULT_OK, and the camera then allows capture.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(host.front() instanceof CameraActivity);
        assertTrue(host.front().findViewById(R.id.camera_btnCapture).isEnabled());
        // The assignees are written on a background thread, which may rewrite them again: the
        // checks read the one copy that showed them.
        ContextData[] read = new ContextData[1];
        // The assignment inside the condition keeps the exact copy that had one assignee. Later
        // checks therefore don't race another rewrite.
        assertTrue(host.runUntil(() -> (read[0] = stored()).getAssignedUsers().size() == 1, 5000));
        ContextData stored = read[0];
        assertEquals("WO-1001", stored.getWorkOrderNumber());
        assertEquals("Roof", stored.getPhotoCategoryName(null));
        assertEquals("Gutters", stored.getPhotoSubCategoryName(null));
        // The tag order is not fixed, so either order is accepted.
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

        // Each selector is opened and left without a choice, and an empty note is entered. The
        // screen text must then match the text taken before.
        host.click(R.id.photo_set_row);
        host.back();
        host.click(R.id.category_row);
        host.back();
        host.click(R.id.tags_row);
        host.back();
        note(host, "");
        assertEquals(before, host.texts());
        // An empty note leaves the row's placeholder text in place.
        assertTrue(before.contains("Add Notes"));

        host.back();
        ContextData stored = stored();
        assertEquals("WO-1001", stored.getWorkOrderNumber());
        assertEquals("Roof", stored.getPhotoCategoryName(null));
        assertEquals("damage", stored.getCSVTags(null));
        // The stored comment stays an empty string.
        assertEquals("", stored.getAdditionalComments());
    }

    @Test
    public void selectorsCreateAlbumCategoryAndTagOnTheServer() {
        // Each call goes through the create dialog of one selector, which adds the entry on the
        // server.
        create(R.id.photo_set_row, "WO-3001");
        create(R.id.category_row, "Attic");
        create(R.id.tags_row, "leak");
        String shown = host.texts();
        for (String value : new String[]{"WO-3001", "Attic", "leak"}) {
            assertTrue(value + " in " + shown, shown.contains(value));
        }
        StubClient user = new StubClient("testuser01", "secret01");
        // Each server list is read from its first 50 entries. A quoted name shows the entry
        // exists.
        assertTrue(user.get("/rest/sync/workorders?cursor=0&count=50").contains("\"WO-3001\""));
        assertTrue(user.get("/rest/sync/photo/categories?cursor=0&count=50").contains("\"Attic\""));
        assertTrue(user.get("/rest/sync/photo/tags?cursor=0&count=50").contains("\"leak\""));
    }

    /** Opens the row's selector, creates the entry there and leaves with it selected. */
    private void create(int row, String name) {
        // The create item is in the selector's menu, and the dialog appears asynchronously, hence
        // the wait.
        host.click(row);
        shadowOf(host.front()).clickMenuItem(R.id.menu_create);
        assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        View dialog = host.dialog();
        ((EditText) dialog.findViewById(R.id.custom_dialog_enter_text)).setText(name);
        dialog.findViewById(R.id.custom_dialog_secondBtn).performClick();
        // Waits up to 10 s for the dialog to close and the new name to appear in the list. Then
        // checks that the name is ticked before leaving.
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
        // Capture needs the JpegCamera shadow and native graphics, which this test adds on its
        // own.
        capture(host, 1);
        // The note is changed after the capture. Playback must still show "north wall", the note
        // stored with the photo.
        host.click(R.id.camera_btnContextData);
        note(host, "south wall");
        host.back();
        host.click(R.id.camera_btnThumbnail);
        assertTrue(host.runUntil(() -> host.front() instanceof PlaybackActivity, 5000));
        // The footer view is found by its tag, not by id, through the window's decor view.
        host.front().getWindow().getDecorView().findViewWithTag("footer_context_data").performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof ReadOnlyContextDataActivity, 5000));
        String shown = host.texts();
        for (String value : new String[]{"WO-1001", "Roof", "north wall", "Ann Lee"}) {
            assertTrue(value + " in " + shown, shown.contains(value));
        }
        // The notes row of the read-only screen reports no click handler.
        assertFalse(host.front().findViewById(R.id.notes_row).performClick());
    }

    @Test
    public void turnedScreensKeepOneListAndThePicks() {
        pick(host, R.id.photo_set_row, "WO-1001");
        // After a rotation the album must appear once, so the rebuilt screen holds one list and
        // not a second copy.
        host.rotate();
        assertEquals(1, Collections.frequency(AppHost.visibleTexts(host.front().getWindow().getDecorView()), "WO-1001"));
        host.click(R.id.tags_row);
        host.tapText("damage");
        host.rotate();
        host.back();
        host.click(R.id.assign_users_row);
        host.tapText("Bo Ng");
        host.rotate();
        host.back();
        String shown = host.texts();
        assertTrue(shown, shown.contains("damage") && shown.contains("Bo Ng"));
    }

    @Test
    public void theTagListKeepsItsSearchSortAndRows() {
        pick(host, R.id.photo_set_row, "WO-1001");
        host.click(R.id.tags_row);
        CDSelectActivity screen = (CDSelectActivity) host.front();
        // Submits the query. The rows then update after a short run.
        screen.mSearchView.setQuery("dam", true);
        host.run(300);
        assertTrue(host.texts().contains("damage") && !host.texts().contains("after"));

        AbstractSelectorCursorAdapter adapter = (AbstractSelectorCursorAdapter) ((ListView) screen.findViewById(R.id.list)).getAdapter();
        // Filters through the adapter directly. The query result is replaced, so "damage" drops
        // out and "after" remains.
        adapter.getFilter().filter("aft");
        assertTrue(host.runUntil(() -> !host.texts().contains("damage"), 5000));
        // Sorting descending must keep the filter in place.
        adapter.sort(ListPhotoTag.getComparatorString(SortType.SortTypeGeneric_Desc));
        host.run(300);
        assertTrue(host.texts(), host.texts().contains("after") && !host.texts().contains("damage"));
        Cursor old = adapter.getCursor();
        // Reloading swaps in a new cursor and closes the old one.
        adapter.reloadAfterItemAdded();
        assertTrue(old.isClosed());

        // The list's view is built again while the fragment stays.
        FragmentManager fm = screen.getSupportFragmentManager();
        Fragment tags = fm.findFragmentById(R.id.main_container);
        // Detaching and attaching with commitNow rebuilds the fragment's view at once. The
        // filtered rows must survive that.
        fm.beginTransaction().detach(tags).commitNow();
        fm.beginTransaction().attach(tags).commitNow();
        host.run(300);
        assertTrue(host.texts(), host.texts().contains("after"));

        // A sort dialog without buttons reports the tapped choice once.
        List<SortType> reported = new ArrayList<>();
        CustomDialog sort = ((CDSelectFragment) tags).getSortDialog();
        // Only the second-button callback records the choice, so a tap on a choice is expected to
        // report through it exactly once.
        sort.setAllOnClickListener(new CustomDialog.DialogListener() {
            @Override
            public void onFirstBtnClicked(CustomDialog thisDialog) {
            }

            @Override
            public void onSecondBtnClicked(CustomDialog thisDialog) {
                reported.add(thisDialog.getSortType());
            }
        });
        sort.show(fm, "sort");
        // The choice's text comes from the string resource, so the tap matches the text the dialog
        // shows in the current locale.
        host.tapIn(dialogShowing(host, AppHost.localeStrings(R.string.tag_name_desc).get(0)), AppHost.localeStrings(R.string.tag_name_desc).get(0));
        assertEquals(List.of(SortType.SortTypeGeneric_Desc), reported);
    }

    @Test
    public void theUserListKeepsTicksThroughAUserSyncAndListsItsRows() {
        pick(host, R.id.photo_set_row, "WO-1001");
        ContextDataRow notes = (ContextDataRow) host.front().findViewById(R.id.notes_row);
        // Clearing read-only must enable the row.
        notes.setReadOnly(false);
        assertTrue(notes.isEnabled());

        host.click(R.id.assign_users_row);
        host.tapText("Bo Ng");
        // The listeners are copied before iterating, so changes to the list during a callback
        // don't disturb the loop. Collected references are skipped.
        for (WeakReference<SyncManagerService.OnSyncListener> listener : new ArrayList<>(SyncManagerService.OnSyncListeners.get(SyncLogObjectType.User))) {
            if (listener.get() != null) {
                listener.get().onSyncTypeFinished(SyncLogObjectType.User);
            }
        }
        host.run(300);
        AbsListView people = (AbsListView) host.front().findViewById(R.id.list_view);
        // The row found by text must map back to the same item in the adapter.
        assertEquals("Bo Ng", people.getItemAtPosition(people.getPositionForView(AppHost.find(people, "Bo Ng"))).toString());

        // The search field takes typed keys; back is reported once, when released.
        SearchViewBase search = new SearchViewBase(host.front());
        int[] backs = {0};
        search.setListener(view -> backs[0]++);
        // A letter key is not consumed by the field.
        assertFalse(search.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        search.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        search.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A back press is a down and an up event, but it is counted only once.
        assertEquals(1, backs[0]);

        host.back();
        assertTrue(host.texts(), host.texts().contains("Bo Ng"));
    }

    @Test
    public void aPermissionReasonShowsOnTheScreenThatAsks() {
        host.back();
        FragmentActivity camera = (FragmentActivity) host.front();
        // The camera screen asks for its permission first. The rationale for coarse location must
        // then show on the context data screen that asks for it.
        OSPermissionHelper.checkPermission(camera.getSupportFragmentManager(), Manifest.permission.CAMERA, camera);
        host.click(R.id.camera_btnContextData);
        FragmentActivity screen = (FragmentActivity) host.front();
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // With a rationale due, checkPermission returns false and shows the rationale dialog.
        assertFalse(OSPermissionHelper.checkPermission(screen.getSupportFragmentManager(), Manifest.permission.ACCESS_COARSE_LOCATION, screen));
        dialogShowing(host, "Your approximate location is recorded with each photo when GPS is unavailable.");
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theLetterIndexKeepsItsSizeAndFindsAccentedLetters() {
        // Sixty sorted rows: 30 of "Anna" at positions 0–29, then 30 of "Émile" at positions
        // 30–59.
        List<String> titles = new ArrayList<>(Collections.nCopies(30, "Anna"));
        titles.addAll(Collections.nCopies(30, "\u00c9mile"));
        IndexBaseAdapter names = new IndexBaseAdapter() {
            @Override
            public String getIndexedTitle(int index) {
                return titles.get(index);
            }

            @Override
            public boolean isListTitleSorted() {
                return true;
            }

            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public Object getItem(int position) {
                return titles.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = new TextView(parent.getContext());
                view.setText(titles.get(position));
                return view;
            }
        };
        // The index text size is set to 20px on an xhdpi screen. It must stay 20 px and not be
        // scaled by screen density.
        AlphabeticalSortList list = new AlphabeticalSortList(host.front(), Robolectric.buildAttributeSet().addAttribute(R.attr.asl_indexTextSize, "20px").build());
        // The index has two letters, A and É. É must match the rows that start with the accented
        // letter.
        list.setListAdapter(names, "A\u00c9");
        ((ViewGroup) host.front().findViewById(android.R.id.content)).addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.run(300);
        ViewGroup index = (ViewGroup) list.findViewById(R.id.alphabet_index_list);
        assertEquals(20f, ((TextView) index.getChildAt(0)).getTextSize(), 0.5f);

        // A touch on the lower half, the second letter, shows its first row.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, index.getHeight() * 0.75f, 0));
        host.run(300);
        assertEquals(30, ((ListView) list.findViewById(R.id.alphabet_list_view)).getFirstVisiblePosition());
    }
}
