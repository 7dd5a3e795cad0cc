package com.alnonor.mobile.screens.camera;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Android's part for an app targeting API 25: a text toast comes with its view, which the app
 * rotates (Robolectric's toast has none).
 */
@Implements(Toast.class)
public class TargetSdk25Toast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(new TextView(context));
        return toast;
    }
}
