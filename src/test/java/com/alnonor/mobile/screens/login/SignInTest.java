/*
 * Sign-in tests that run the app in Robolectric against a stub server and check what a sign-in
 * leaves behind: the stored user and its offline password hash, the account and misc-set records,
 * a bound service and the exact activity stack. Other tests relaunch the process. They check that
 * a stored session skips the form, that stored credentials still sign in after the server is
 * stopped, and that a second user's sign-in removes the first user's work orders and user row.
 * Helpers report whether the front activity is the dashboard and list the class of each started
 * activity in start order.
 */
package com.alnonor.mobile.screens.login;

import android.app.Activity;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBAccountHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.Account;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.dashboard.LandingActivity;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.tools.PermissionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StubServer server;
    private AppHost host;

    @After
    public void stopServer() {
        // The offline test stops the server itself and sets the field to null, so the teardown
        // must not stop it a second time.
        if (server != null) {
            server.stop();
        }
    }

    private boolean dashboardShown() {
        return host.front() instanceof ContextDataActivity;
    }

    /**
     * Keeps the order of host.activities, so the stack assertion checks both which screens were
     * started and in what order.
     */
    private List<Class<?>> started() {
        List<Class<?>> classes = new ArrayList<>();
        for (Activity activity : host.activities) {
            classes.add(activity.getClass());
        }
        return classes;
    }

    @Test
    public void signInOnlineStoresTheSessionAndOpensTheDashboardOnce() throws Exception {
        server = AppHost.startServer();
        host = AppHost.launchNewProcess();
        host.signIn("testuser01", "secret01");
        // Waits for three conditions together: the dashboard in front, the first sync done and a
        // non-empty GCM registration id. A further 500 ms then passes before anything is read.
        assertTrue(host.runUntil(() -> dashboardShown()
                && AppHost.firstSyncDone()
                && !CacheManager.getInstance(host.app).getGCMRegistrationID().isEmpty(), 20000));
        host.run(500);

        User user = DBUserHelper.getLoggedInUser();
        assertEquals("testuser01", user.username);
        assertFalse(user.auth_token.isEmpty());
        assertTrue(user.roles.contains("PERM_PHOTOSET_ACCOUNT_CREATE"));
        // The right password passes and a different one fails, so the offline check compares the
        // password and does not just look the user up.
        assertTrue(DBUserHelper.testOfflinePassword("testuser01", "secret01"));
        assertFalse(DBUserHelper.testOfflinePassword("testuser01", "secret02"));
        // Not a single fast digest of salt and password.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(user.passwordSalt.getBytes());
        String sha1Hash = Base64.getEncoder().encodeToString(sha1.digest("secret01".getBytes()));
        assertNotEquals(sha1Hash, user.offlinePasswordHash);
        // A hash saved in that earlier form still signs in offline, and is saved again in the slow form.
        String slowHash = user.offlinePasswordHash;
        user.offlinePasswordHash = sha1Hash;
        user.save();
        assertTrue(DBUserHelper.testOfflinePassword("testuser01", "secret01"));
        assertEquals(slowHash, User.findById(User.class, user.getId()).offlinePasswordHash);
        assertEquals("Acme Field", DBAccountHelper.getAccountById(3).account_name);
        // Sign-in also leaves account -1 and a misc record, besides account 3, which came from the
        // server.
        assertNotNull(DBAccountHelper.getAccountById(-1));
        assertNotNull(DBWorkOrderHelper.getMiscRecord());
        // Another account's misc set is made for that account.
        Account beta = new Account();
        beta.account_id = 4;
        beta.save();
        // Making work order 901 the misc set of account 4 must store that work order under account
        // 4.
        DBWorkOrderHelper.setMiscPhotoSetForAccount(4, 901);
        assertEquals(4, DBWorkOrderHelper.getWorkOrderById(901).account_id);
        assertTrue(PermissionManager.getInstance().hasPermApiPhotosetAccountCreate());
        // A non-empty list of bound connections shows that a service was bound during sign-in.
        assertFalse(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        // One dashboard stack above the login screen, in this order.
        assertEquals(List.of(LoginActivity.class, LandingActivity.class, CameraActivity.class, ContextDataActivity.class), started());
    }

    @Test
    public void relaunchStaysSignedInAndOfflineSignInNeedsNoServer() {
        server = AppHost.startServer();
        host = AppHost.launchNewProcess();
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(AppHost::firstSyncDone, 20000));

        // A new start with the user still signed in skips the form.
        host = AppHost.launchNewProcess();
        // The relaunch reaches the dashboard, and the first activity started is not showing the
        // login form.
        assertTrue(host.runUntil(this::dashboardShown, 10000));
        assertFalse(AppHost.loginFormShown(host.activities.get(0)));

        VerifiedMobileApplication.logout(host.app);
        assertTrue(host.runUntil(() -> AppHost.loginFormShown(host.front()), 5000));
        assertNull(DBUserHelper.getLoggedInUser());

        // With the server gone, the stored credentials let the same user in.
        server.stop();
        // Cleared so the teardown skips the server that is already stopped.
        server = null;
        host = AppHost.launchNewProcess();
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(this::dashboardShown, 10000));
        assertEquals("testuser01", DBUserHelper.getLoggedInUser().username);
    }

    @Test
    public void switchingUserClearsThePreviousUsersData() {
        server = AppHost.startServer();
        host = AppHost.launchNewProcess();
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(() -> DBWorkOrderHelper.getWorkOrderByNumber("WO-1001") != null
                && AppHost.firstSyncDone(), 20000));
        VerifiedMobileApplication.logout(host.app);
        assertTrue(host.runUntil(() -> AppHost.loginFormShown(host.front()), 5000));

        host.signIn("betauser", "secret07");
        assertTrue(host.runUntil(() -> DBWorkOrderHelper.getWorkOrderByNumber("BS-2001") != null
                && AppHost.firstSyncDone(), 20000));
        // After the second user's sync, the first user's work order and user row are both gone.
        assertNull(DBWorkOrderHelper.getWorkOrderByNumber("WO-1001"));
        assertNull(DBUserHelper.getUserByName("testuser01"));
        assertEquals("betauser", DBUserHelper.getLoggedInUser().username);
    }
}
