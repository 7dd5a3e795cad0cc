package com.alnonor.mobile.screens.contextdata;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.fohlder.mobile.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * What a user does on the camera and context data screens, for their tests and the playback of
 * photos taken: take a photo, pick an entry, type the note, see what is checked, answer a dialog.
 */
public final class Screens {

    private Screens() {
    }

    /** Opens a context data row's selector and taps the entry. */
    public static void pick(AppHost host, int row, String entry) {
        host.click(row);
        host.tapText(entry);
    }

    /** Types the note on the context data screen's notes row. */
    public static void note(AppHost host, String text) {
        host.click(R.id.notes_row);
        ((EditText) host.front().findViewById(R.id.text_input_edit_text)).setText(text);
        host.back();
    }

    /** Takes a photo with the camera screen's button; returns once the app has stored this many photos. */
    public static void capture(AppHost host, int photos) {
        host.click(R.id.camera_btnCapture);
        assertTrue(host.runUntil(() -> Photo.count(Photo.class) == photos, 10000));
        host.run(500);
    }

    /** Whether the list row showing this text is checked. */
    public static boolean checked(AppHost host, String text) {
        View view = AppHost.find(host.front().getWindow().getDecorView(), text);
        assertNotNull("\"" + text + "\" not in " + host.texts(), view);
        while (view.findViewById(R.id.rowSelector) == null && view.findViewById(R.id.rowCheck) == null) {
            view = (View) view.getParent();
        }
        View box = view.findViewById(R.id.rowSelector) != null ? view.findViewById(R.id.rowSelector) : view.findViewById(R.id.rowCheck);
        return ((CompoundButton) box).isChecked();
    }

    /** Waits for a dialog that shows this text. */
    public static View dialogShowing(AppHost host, String text) {
        assertTrue(text, host.runUntil(() -> host.dialog() != null && AppHost.visibleTexts(host.dialog()).contains(text), 5000));
        return host.dialog();
    }
}
