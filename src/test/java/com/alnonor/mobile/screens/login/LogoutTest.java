/*
 * Drives the dashboard's Log Out flow against a stub server in a Robolectric process: the user
 * signs in, the first sync finishes, then Log Out is tapped twice. The first tap comes while a
 * photo is still in the captured lifecycle, so the dialog warns that an upload is pending, and its
 * first button closes it. The same row is then saved as uploaded, and the second tap shows the
 * end-session confirmation, whose second button signs the user out. The teardown stops whichever
 * server the test started.
 */
package com.alnonor.mobile.screens.login;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.screens.dashboard.Dash;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

import static com.alnonor.mobile.AppHost.localeStrings;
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

    /** Taps the drawer's Log Out item and returns the dialog's texts. */
    private List<String> tapLogout() {
        Dash.drawer(host, DBResourceHelper.getLocaleString(R.string.logout));
        // Waits up to 5000 ms of host time for a dialog, and fails the test if none appears, so
        // the texts returned always come from a shown dialog.
        assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        return AppHost.visibleTexts(host.dialog());
    }

    @Test
    public void logoutFromTheDashboardWaitsForUploadsThenEndsTheSession() {
        AppHost.newProcess();
        server = AppHost.startServer();
        host = Dash.signIn();
        // The first sync has to finish before the photo row is written, so that a logged-in user
        // exists whose id the photo can carry.
        assertTrue(host.runUntil(AppHost::firstSyncDone, 20000));

        // A photo taken but not uploaded yet.
        Photo photo = new Photo();
        photo.created_by_user_id = DBUserHelper.getLoggedInUser().user_id;
        photo.photolifecycle = Photo.LIFECYCLE_CAPTURED;
        photo.save();
        // Texts in display order: title, message, then the two buttons, each resolved through
        // localeStrings so the check does not depend on the locale.
        assertEquals(localeStrings(R.string.upload_pending, R.string.error_cannot_log_out, R.string.cancel, R.string.upload_now),
                tapLogout());
        // The first button closes the pending-upload dialog, and the 100 ms run lets that happen
        // before the photo row changes.
        host.dialog().findViewById(R.id.custom_dialog_firstBtn).performClick();
        host.run(100);

        // Saving the same row as uploaded is all the next Log Out needs to reach the confirmation;
        // nothing is actually sent.
        photo.photolifecycle = Photo.LIFECYCLE_UPLOADED;
        photo.save();
        assertEquals(localeStrings(R.string.end_session, R.string.confirm_log_out, R.string.cancel, R.string.confirm),
                tapLogout());
        host.dialog().findViewById(R.id.custom_dialog_secondBtn).performClick();
        assertTrue(host.runUntil(() -> AppHost.loginFormShown(host.front()), 5000));
        // After sign-out only one activity is left, the login form, and no user is stored as
        // logged in.
        assertEquals(1, host.activities.size());
        assertNull(DBUserHelper.getLoggedInUser());
    }
}
