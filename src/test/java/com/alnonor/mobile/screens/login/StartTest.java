/*
 * Checks that a fresh process opens on LoginActivity with the username field on the flipper's
 * current page and the password field and sign-in button shown.
 */
package com.alnonor.mobile.screens.login;

import android.widget.ViewFlipper;

import com.alnonor.mobile.AppHost;
import com.fohlder.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsToTheLoginForm() {
        AppHost host = AppHost.launchNewProcess();

        LoginActivity login = host.front(LoginActivity.class);
        assertNotNull(login);
        ViewFlipper flipper = (ViewFlipper) login.findViewById(R.id.main_view_flipper);
        // The username field is looked up under the flipper's current view, so this passes only
        // while the flipper is on the page holding it.
        assertTrue(flipper.getCurrentView().findViewById(R.id.login_txtUser).isShown());
        assertTrue(login.findViewById(R.id.login_txtPassword).isShown());
        assertTrue(login.findViewById(R.id.login_btnSignIn).isShown());
    }
}
