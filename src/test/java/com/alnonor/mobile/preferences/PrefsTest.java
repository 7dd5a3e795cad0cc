/*
 * Tests the settings screen, which each test reaches after a fresh process, a started server,
 * sign-in and the drawer's Settings entry. The first test finds the rows by their titles and
 * checks that all four switches start on. It then checks that with Wi-Fi off the network counts as
 * available only once the Wi-Fi-only switch is off. Next it checks that changed switches stay set
 * when the screen is shown again, and that turning off the data-first switch sends the next login
 * straight to the camera. The second test builds a switch preference's row twice to check that a
 * rebuilt row shows the state set by a click.
 */
package com.alnonor.mobile.preferences;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.login.LoginActivity;
import com.alnonor.mobile.screens.uploadmanager.NetworkConnectionReceiver;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static com.alnonor.mobile.screens.dashboard.Dash.*;
import static org.junit.Assert.*;

/** The settings screen: its switches and the code that follows them. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    /**
     * Titles as the screen shows them; switchOf finds rows by this text.
     */
    private static final String WIFI_ONLY = "Upload over Wi-Fi only", DATA_FIRST = "Show photo data before the camera";
    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.startServer();
        host = signIn();
        drawer(host, "Settings");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The switch in the row titled so. */
    private SwitchCompat switchOf(String title) {
        View row = AppHost.find(host.front().findViewById(R.id.container), title);
        // Climbs from the title's view through its parents until one holds the switch.
        while (row.findViewById(R.id.custom_switch_item) == null) {
            row = (View) row.getParent();
        }
        return (SwitchCompat) row.findViewById(R.id.custom_switch_item);
    }

    @Test
    public void switchesChangeWhatTheAppDoes() {
        for (String title : new String[]{WIFI_ONLY, "Record GPS location", "Record compass heading", DATA_FIRST}) {
            assertTrue(title, switchOf(title).isChecked());
        }
        host.setWifi(false);
        assertFalse(NetworkConnectionReceiver.isNetworkAvailable(host.app));
        switchOf(WIFI_ONLY).performClick();
        // With Wi-Fi off, clearing the Wi-Fi-only switch is what makes the network count as
        // available.
        assertTrue(NetworkConnectionReceiver.isNetworkAvailable(host.app));
        switchOf(DATA_FIRST).performClick();

        // Shown again, the screen shows them as set.
        drawer(host, "Account Photos");
        drawer(host, "Settings");
        assertFalse(switchOf(WIFI_ONLY).isChecked());
        assertFalse(switchOf(DATA_FIRST).isChecked());
        // An untouched switch stays on.
        assertTrue(switchOf("Record GPS location").isChecked());

        // After the next login the camera comes first.
        drawer(host, "Log Out");
        // Logging out asks for confirmation in a dialog.
        host.tapIn(host.dialog(), "Confirm");
        assertTrue(host.front() instanceof LoginActivity);
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(() -> host.front() instanceof CameraActivity, 30000));
        // Runs 3 s more to check that the camera stays in front and that the data screen was never
        // among the started activities.
        host.run(3000);
        assertTrue(host.front() instanceof CameraActivity);
        assertFalse(host.activities.stream().anyMatch(a -> a instanceof ContextDataActivity));
    }

    @Test
    public void aSwitchShowsWhatItWasSetToWhenItsRowIsBuiltAgain() {
        VerifiedSwitchPreference preference = new VerifiedSwitchPreference(host.front());
        preference.setKey(host.front().getString(R.string.pref_key_compass_enabled));
        preference.setChecked(true);
        LinearLayout list = new LinearLayout(host.front());
        ((SwitchCompat) preference.getView(null, list).findViewById(R.id.custom_switch_item)).performClick();
        assertFalse(preference.isChecked());
        // A second row built for the same preference shows the unchecked state.
        assertFalse(((SwitchCompat) preference.getView(null, list).findViewById(R.id.custom_switch_item)).isChecked());
    }
}
