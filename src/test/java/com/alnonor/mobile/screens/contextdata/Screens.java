package com.alnonor.mobile.screens.contextdata;

import android.Manifest;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.fohlder.mobile.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the screens, for the camera and context data tests: sign in, tap a view or a
 * text shown, type, go back, answer a dialog. Each step lets the app run until it has settled.
 */
public final class Screens {

    private Screens() {
    }

    /** A new user signs in, granting what the app asks for; ends on the context data screen. */
    public static AppHost signIn() {
        AppHost host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch();
        host.run(300);
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(() -> host.front() instanceof ContextDataActivity, 30000));
        host.run(500);
        return host;
    }

    public static void click(AppHost host, int id) {
        View view = host.front().findViewById(id);
        assertNotNull("no view " + id, view);
        assertTrue(view.performClick());
        host.run(200);
    }

    /** Taps the row or button showing this text in the front activity. */
    public static void tapText(AppHost host, String text) {
        View view = find(host.front().getWindow().getDecorView(), text);
        assertNotNull("\"" + text + "\" not in " + texts(host), view);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.isClickable()) {
            assertTrue(view.performClick());
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        host.run(200);
    }

    /** Opens a context data row's selector and taps the entry. */
    public static void pick(AppHost host, int row, String entry) {
        click(host, row);
        tapText(host, entry);
    }

    /** Types the note on the context data screen's notes row. */
    public static void note(AppHost host, String text) {
        click(host, R.id.notes_row);
        ((EditText) host.front().findViewById(R.id.text_input_edit_text)).setText(text);
        back(host);
    }

    public static void back(AppHost host) {
        host.front().onBackPressed();
        host.run(200);
    }

    /** Whether the list row showing this text is checked. */
    public static boolean checked(AppHost host, String text) {
        View view = find(host.front().getWindow().getDecorView(), text);
        assertNotNull("\"" + text + "\" not in " + texts(host), view);
        while (view.findViewById(R.id.rowSelector) == null && view.findViewById(R.id.rowCheck) == null) {
            view = (View) view.getParent();
        }
        View box = view.findViewById(R.id.rowSelector) != null ? view.findViewById(R.id.rowSelector) : view.findViewById(R.id.rowCheck);
        return ((CompoundButton) box).isChecked();
    }

    /** The newest dialog showing over the front activity, or null. */
    public static Dialog dialog(AppHost host) {
        Dialog showing = null;
        for (Fragment f : ((FragmentActivity) host.front()).getSupportFragmentManager().getFragments()) {
            if (f instanceof CustomDialog && ((CustomDialog) f).getDialog() != null && ((CustomDialog) f).getDialog().isShowing()) {
                showing = ((CustomDialog) f).getDialog();
            }
        }
        return showing;
    }

    /** Waits for a dialog that shows this text. */
    public static Dialog dialogShowing(AppHost host, String text) {
        assertTrue(text, host.runUntil(() -> dialog(host) != null
                && AppHost.visibleTexts(dialog(host).getWindow().getDecorView()).contains(text), 5000));
        return dialog(host);
    }

    public static String texts(AppHost host) {
        return AppHost.visibleTexts(host.front().getWindow().getDecorView()).toString();
    }

    /** What the server answers testuser01 at this REST path, asked apart from the app. */
    public static String fromServer(String path) throws Exception {
        String root = "http://" + System.getProperty("app.api.authority") + "/rest";
        HttpURLConnection login = (HttpURLConnection) new URL(root + "/user/login").openConnection();
        login.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("testuser01:secret01".getBytes(StandardCharsets.UTF_8)));
        String token = read(login.getInputStream()).replaceAll(".*\"auth_token\":\"([^\"]*)\".*", "$1");
        HttpURLConnection get = (HttpURLConnection) new URL(root + path).openConnection();
        get.setRequestProperty("x-auth", token);
        return read(get.getInputStream());
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
