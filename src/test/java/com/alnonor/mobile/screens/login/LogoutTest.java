package com.alnonor.mobile.screens.login;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.dashboard.LandingActivity;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.webservices.sync.SyncManagerService;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private StubServer server;
    private AppHost host;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the drawer's Logout item and returns the dialog's texts. */
    private List<String> tapLogout(LandingActivity landing) {
        ListView drawer = (ListView) landing.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        String logout = DBResourceHelper.getLocaleString(R.string.logout);
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getCount(); i++) {
            TextView name = (TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.name);
            if (logout.contentEquals(name.getText())) {
                drawer.performItemClick(null, i, i);
            }
        }
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static List<String> texts(int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = DBResourceHelper.getLocaleString(ids[i]);
        }
        return List.of(texts);
    }

    @Test
    public void logoutFromTheDashboardWaitsForUploadsThenEndsTheSession() {
        AppHost.newProcess();
        server = AppHost.startServer();
        host = new AppHost();
        host.launch();
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(() -> host.front() instanceof ContextDataActivity
                && SyncManagerService.getLastSyncTimestamp(SyncLogObjectType.SyncLog) > 0, 20000));
        // Back from the photo data and camera screens to the dashboard.
        host.front().onBackPressed();
        assertTrue(host.runUntil(() -> host.front() instanceof CameraActivity, 5000));
        host.front().onBackPressed();
        assertTrue(host.runUntil(() -> host.front() instanceof LandingActivity, 5000));
        LandingActivity landing = host.front(LandingActivity.class);

        // A photo taken but not uploaded yet.
        Photo photo = new Photo();
        photo.created_by_user_id = DBUserHelper.getLoggedInUser().user_id;
        photo.photolifecycle = Photo.LIFECYCLE_CAPTURED;
        photo.save();
        assertEquals(texts(R.string.upload_pending, R.string.error_cannot_log_out, R.string.cancel, R.string.upload_now),
                tapLogout(landing));
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_firstBtn).performClick();
        host.run(100);

        photo.photolifecycle = Photo.LIFECYCLE_UPLOADED;
        photo.save();
        assertEquals(texts(R.string.end_session, R.string.confirm_log_out, R.string.cancel, R.string.confirm),
                tapLogout(landing));
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_secondBtn).performClick();
        assertTrue(host.runUntil(() -> host.front(LoginActivity.class) != null
                && ((ViewFlipper) host.front().findViewById(R.id.main_view_flipper)).getDisplayedChild() == 1, 5000));
        assertEquals(1, host.activities.size());
        assertNull(DBUserHelper.getLoggedInUser());
    }
}
