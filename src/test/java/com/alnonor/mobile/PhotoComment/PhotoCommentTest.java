/*
 * Runs the photo comment screen and the code behind it against a stub server. setUp starts a fresh
 * process and the server, has a second user upload a photo and comment on it through its own
 * client, and then signs the app in. tearDown stops the server after each test. The tests check
 * four things: the list shows the server's comment and a newly posted one, and both come back when
 * the list is reopened; the adapter's listener reports when loading is done; and an avatar view
 * keeps showing the user it was asked for last.
 */
package com.alnonor.mobile.PhotoComment;

import android.widget.EditText;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.StubClient;
import com.alnonor.mobile.screens.playback.PhotoCommentFragment;
import com.alnonor.mobile.screens.playback.PlaybackActivity;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.ui.LoadingImageView;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static com.alnonor.mobile.screens.dashboard.Dash.*;
import static org.junit.Assert.*;

/** The comments of a server photo: loaded from the server, and a new one posted. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCommentTest {
    private StubServer server;
    private AppHost host;
    /**
     * The photo's server id from uploadPhoto, which the tests use to open the photo and to build
     * the adapter.
     */
    private int photo;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.startServer();
        // StubClient reads the server setting that startServer made, so the server must start
        // first.
        StubClient colleague = new StubClient("testuser02", "secret02");
        photo = colleague.uploadPhoto(WO_1001, 0xCC3322);
        colleague.comment(photo, "gutter is loose");
        host = signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The comment list's texts once it shows this many comments (two lines each). */
    private List<String> comments(int count) {
        // Each comment fills two text views, a header and then the text, so comments(2) waits for
        // 4 texts. If runUntil times out, the next line returns fewer texts and the indexed
        // assertions fail.
        host.runUntil(() -> AppHost.visibleTexts(host.front().findViewById(android.R.id.list)).size() == 2 * count, 5000);
        return AppHost.visibleTexts(host.front().findViewById(android.R.id.list));
    }

    @Test
    public void aPostedCommentIsListedWithTheServersOnes() {
        openPhoto(host, "WO-1001", photo);
        host.click(tagged(host, "footer_comment"));
        List<String> shown = comments(1);
        assertTrue(shown.get(0), shown.get(0).startsWith("Bo Ng - "));
        assertEquals("gutter is loose", shown.get(1));

        ((EditText) host.front().findViewById(R.id.add_comment_editText)).setText("fixed on Monday");
        host.click(R.id.add_comment_button);
        shown = comments(2);
        assertTrue(shown.get(2), shown.get(2).startsWith("Ann Lee - "));
        assertEquals("fixed on Monday", shown.get(3));
        // Posting clears the input field.
        assertEquals("", ((EditText) host.front().findViewById(R.id.add_comment_editText)).getText().toString());

        // Back to the photo and to its comments again: both come from the server.
        host.back();
        assertTrue(host.front() instanceof PlaybackActivity);
        // The comment fragment has left the container, so the next tap builds the list again from
        // a new load.
        assertFalse(((PlaybackActivity) host.front()).getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoCommentFragment);
        host.click(tagged(host, "footer_comment"));
        shown = comments(2);
        // Only the text lines are compared, at odd indexes, oldest comment first.
        assertEquals(List.of("gutter is loose", "fixed on Monday"), List.of(shown.get(1), shown.get(3)));
    }

    @Test
    public void anAdapterOnAnActivityTellsWhenTheCommentsHaveLoaded() {
        List<String> loaded = new ArrayList<>();
        // The listener gets the number of comments and the last comment object.
        PhotoCommentListAdapter.OnListLoadedListener listener = (count, last) -> loaded.add(count + " " + last.comment);
        new PhotoCommentListAdapter(host.front(), photo, listener);
        host.runUntil(() -> !loaded.isEmpty(), 5000);
        assertEquals(List.of("1 gutter is loose"), loaded);
        // Keeps the listener strongly reachable until the assertion has run; otherwise it could be
        // collected after its last use at construction.
        Reference.reachabilityFence(listener);
    }

    @Test
    public void aReusedAvatarKeepsTheLastUsersPicture() {
        LoadingImageView view = new LoadingImageView(host.front());
        view.loadUserAvatar(8);
        assertTrue(host.runUntil(() -> near(shows(view), StubServer.avatarColour(8).getRGB()), 5000));
        // User 7 is requested and then immediately replaced by 8. The view's final picture must
        // follow the later request even if 7's load finishes after it.
        view.loadUserAvatar(7);
        view.loadUserAvatar(8);
        // 7's bitmap in the cache shows that the superseded load has finished. The extra 300 ms
        // lets any late callback from it run before the colour is checked.
        assertTrue(host.runUntil(() -> LoadingImageView.retrieveCachedBitmap(SyncLogObjectType.User, 7, false) != null, 5000));
        host.run(300);
        assertTrue(near(shows(view), StubServer.avatarColour(8).getRGB()));
    }
}
