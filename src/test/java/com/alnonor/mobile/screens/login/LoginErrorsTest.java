/*
 * Checks the login form's failure paths against the stub server: missing fields, an unreachable
 * server, each kind of refused credentials, the password reset, and the sign-up link. Each test
 * starts a server and then a new app process whose front screen is the LoginActivity. dialog()
 * waits up to 10 s for a dialog and returns its first two texts, title and message, which are
 * compared with localeStrings of two string resources. closeDialog taps the dialog's first button
 * to return to the form before the next attempt.
 */
package com.alnonor.mobile.screens.login;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.utils.UrlHelper;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

import static com.alnonor.mobile.AppHost.localeStrings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login form's error paths, the password reset and the sign-up link. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest {

    private StubServer server;
    private AppHost host;
    private LoginActivity login;

    @Before
    public void start() {
        // The server starts before the app is launched, so the app starts against it.
        server = AppHost.startServer();
        host = AppHost.launchNewProcess();
        login = host.front(LoginActivity.class);
    }

    @After
    public void stopServer() {
        // The unreachable-server test stops the server itself and nulls the field, so there is
        // nothing left to stop.
        if (server != null) {
            server.stop();
        }
    }

    /** The title and message of the dialog on screen, once one is there. */
    private List<String> dialog() {
        host.runUntil(() -> host.dialog() != null, 10000);
        // Relies on the title and message being the first two visible texts of the dialog.
        return AppHost.visibleTexts(host.dialog()).subList(0, 2);
    }

    /** Taps the dialog's "return to login" button. */
    private void closeDialog() {
        host.dialog().findViewById(R.id.custom_dialog_firstBtn).performClick();
        host.run(100);
    }

    @Test
    public void emptyFieldsAreRefusedWithoutARequestAndAnUnreachableServerIsReported() {
        // With the server down, any request would end in the unreachable dialog; the same
        // missing-field dialog after a one-second wait shows that none was sent.
        server.stop();
        server = null;
        host.signIn("", "secret01");
        assertEquals(localeStrings(R.string.username_missing, R.string.must_enter_username), dialog());
        host.run(1000);
        // A request would have ended in the unreachable-server dialog.
        assertEquals(localeStrings(R.string.username_missing, R.string.must_enter_username), dialog());
        closeDialog();

        host.signIn("testuser01", "");
        assertEquals(localeStrings(R.string.password_missing, R.string.must_enter_password), dialog());
        host.run(1000);
        assertEquals(localeStrings(R.string.password_missing, R.string.must_enter_password), dialog());
        closeDialog();

        host.signIn("testuser01", "secret01");
        // Only complete credentials reach the network, and with no server they produce the
        // unreachable dialog.
        assertEquals(localeStrings(R.string.error_server_connection_unreachable, R.string.error_server_connection), dialog());
        closeDialog();
        // After the failure the button must be enabled again and the password field emptied.
        assertTrue(login.findViewById(R.id.login_btnSignIn).isEnabled());
        assertEquals("", ((EditText) login.findViewById(R.id.login_txtPassword)).getText().toString());
    }

    @Test
    public void eachRefusalOfTheServerShowsItsOwnDialog() {
        String[][] cases = {
                {"testuser01", "wrong"}, {"lockeduser", "secret04"}, {"expireduser", "secret05"}, {"oldaccount", "secret06"}};
        int[][] dialogs = {
                {R.string.login_incorrect, R.string.error_password},
                {R.string.locked_account, R.string.account_locked},
                {R.string.expired_credentials, R.string.credentials_expired},
                {R.string.expired_account, R.string.account_expired}};
        for (int i = 0; i < cases.length; i++) {
            host.signIn(cases[i][0], cases[i][1]);
            // The user name is the assertion message, so a failure names the case; case i must
            // show dialogs[i].
            assertEquals(cases[i][0], localeStrings(dialogs[i][0], dialogs[i][1]), dialog());
            closeDialog();
        }
        // After all four refusals the form must still accept another attempt.
        assertTrue(login.findViewById(R.id.login_btnSignIn).isEnabled());
    }

    @Test
    public void passwordResetChecksTheAddressAndReportsTheEmailSent() {
        login.findViewById(R.id.trouble_login).performClick();
        ViewFlipper flipper = (ViewFlipper) login.findViewById(R.id.main_view_flipper);
        // The trouble link flips to the reset page, where the email field is shown.
        assertTrue(flipper.getCurrentView().findViewById(R.id.login_resetPass_email).isShown());
        EditText email = (EditText) login.findViewById(R.id.login_resetPass_email);

        // This address is refused before any request; the check after one second shows that
        // nothing was sent.
        email.setText("ann.lee@acme");
        login.findViewById(R.id.login_passReset_btn).performClick();
        assertEquals(localeStrings(R.string.invalid_email, R.string.please_email_address), dialog());
        host.run(1000);
        // Sent, it would have come back as the unknown-address dialog.
        assertEquals(localeStrings(R.string.invalid_email, R.string.please_email_address), dialog());
        closeDialog();

        // Closing the dialog goes back to the login form, so the reset page is opened again before
        // each try.
        login.findViewById(R.id.trouble_login).performClick();
        email.setText("nobody@acme.test");
        login.findViewById(R.id.login_passReset_btn).performClick();
        assertEquals(localeStrings(R.string.unknown_email, R.string.error_email_address), dialog());
        closeDialog();

        login.findViewById(R.id.trouble_login).performClick();
        email.setText("ann.lee@acme.test");
        login.findViewById(R.id.login_passReset_btn).performClick();
        assertEquals(localeStrings(R.string.email_sent, R.string.email_further_instructions), dialog());
        // The sent dialog names the address the email went to.
        assertTrue(AppHost.visibleTexts(host.dialog()).contains("ann.lee@acme.test"));
        assertTrue(login.findViewById(R.id.login_passReset_btn).isEnabled());
    }

    @Test
    public void aResetAnsweredAfterReturningToTheLoginFormCanBeAskedAgain() {
        login.findViewById(R.id.trouble_login).performClick();
        ((EditText) login.findViewById(R.id.login_resetPass_email)).setText("ann.lee@acme.test");
        login.findViewById(R.id.login_passReset_btn).performClick();
        // Going back before the server answers: the late answer must not show a dialog, and a new
        // reset must find the button enabled and the spinner hidden.
        login.onBackPressed();
        host.run(1000);
        assertNull(host.dialog());

        login.findViewById(R.id.trouble_login).performClick();
        assertTrue(login.findViewById(R.id.login_passReset_btn).isEnabled());
        assertFalse(login.findViewById(R.id.resetPass_progress_spinner).isShown());
    }

    @Test
    public void signUpLinkOpensTheSignUpPage() {
        login.findViewById(R.id.signup).performClick();
        host.run(100);
        // The sign-up link is the first Intent this process sends out of the app.
        Intent intent = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(UrlHelper.getSignupUrl()), intent.getData());
    }
}
