/*
 * A SwitchPreference drawn with a custom widget layout whose SwitchCompat stores its state
 * directly in CacheManager's shared preferences. The constructors read the row background colour
 * and install the widget layout; onCreateView then styles the row and wires the switch. Toggling
 * the switch writes the new value under the preference key, then updates the preference itself
 * through its change listener. The on and off labels come from localized strings when those are
 * available.
 */
package com.alnonor.mobile.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.ViewUtils;

public class VerifiedSwitchPreference extends SwitchPreference {
    /**
     * Set only by the constructors that take attributes; the plain constructor leaves 0, a
     * transparent colour.
     */
    private int backgroundColour = 0;

    public VerifiedSwitchPreference(Context context) {
        super(context);
        // The layout must contain a SwitchCompat with id custom_switch_item, since onCreateView
        // casts and uses it without a null check.
        setWidgetLayoutResource(R.layout.switchpreference_layout);
    }

    public VerifiedSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getBackgroundColour(attrs);
        setWidgetLayoutResource(R.layout.switchpreference_layout);
    }

    public VerifiedSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getBackgroundColour(attrs);
        setWidgetLayoutResource(R.layout.switchpreference_layout);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        view.setBackgroundColor(backgroundColour);
        // getDimension returns a float in pixels, and the cast truncates it; only the left padding
        // is replaced.
        int leftPadding = (int) view.getResources().getDimension(R.dimen.setting_cell_left_padding);
        view.setPadding(leftPadding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

        TextView titleTextView = (TextView) view.findViewById(android.R.id.title);
        titleTextView.setTextColor(VerifiedMobileApplication.resolveColor(R.color.medium_gray));
        ViewUtils.setTextAppearance(titleTextView, R.style.H2);


        SwitchCompat mySwitch = (SwitchCompat) view.findViewById(R.id.custom_switch_item);
        // The widget starts from the preference's own checked state, not from the value held by
        // CacheManager.
        mySwitch.setChecked(isChecked());

        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes synchronously, and the value is stored before callChangeListener
                // is consulted, so the stored value changes even when that listener rejects it.
                CacheManager.getInstance(getContext()).getSharedPreferences().edit().putBoolean(getKey(), isChecked).commit();
                // The preference's own state follows, so a rebuilt view shows it, and its change
                // listener hears of it.
                if (callChangeListener(isChecked)) {
                    setChecked(isChecked);
                }
                Log.d(".net.Connectivity", getKey() + " set to " + isChecked);
            }
        });

        return view;
    }

    @Override
    protected void onClick() {
        super.onClick();
    }

    private void getBackgroundColour(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.VerifiedPreference, 0, 0);
        try {
            backgroundColour = a.getColor(R.styleable.VerifiedPreference_vp_backgroundColor, VerifiedMobileApplication.resolveColor(R.color.white));
        } finally {
            a.recycle();
        }
    }

    @Override
    public void setSwitchTextOff(CharSequence offText) {
        // A localized string takes precedence over the text passed in; the caller's text is used
        // only when the lookup yields null.
        String txt = DBResourceHelper.getLocaleString(R.string.off);
        if(txt == null) {
            txt = offText.toString();
        }
        super.setSwitchTextOff(txt);
    }

    @Override
    public void setSwitchTextOn(CharSequence onText) {
        String txt = DBResourceHelper.getLocaleString(R.string.on);
        if(txt == null) {
            txt = onText.toString();
        }
        super.setSwitchTextOn(txt);
    }

    /**
     * Searches down the Layout until such time that a Switch widget is found.  Then removes the attached 
     * listener from it so it can be reused.
     * @param viewGroup The ViewGroup to start searching.
     */
    private void clearListenerInViewGroup(ViewGroup viewGroup)
    {
        if (viewGroup != null)
        {
            int n = viewGroup.getChildCount();

            for (int i = 0; i < n; i++)
            {
                View v = viewGroup.getChildAt(i);

                if (v instanceof Switch)
                {
                    ((Switch)v).setOnCheckedChangeListener(null);
                    // The break ends the scan of this group only. Nested groups met earlier were
                    // already searched, so Switches in several branches can each be cleared, but
                    // later siblings of a found Switch are not visited.
                    break;
                }

                if (v instanceof ViewGroup)
                    clearListenerInViewGroup((ViewGroup)v);
            }
        }
    }
}
