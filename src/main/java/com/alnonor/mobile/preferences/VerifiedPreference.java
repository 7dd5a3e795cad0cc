/*
 * A settings Preference whose row is drawn with a background colour taken from the
 * vp_backgroundColor XML attribute, white when that attribute is absent, and with a centred, grey,
 * H3-styled title.
 */
package com.alnonor.mobile.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.utils.ViewUtils;

public class VerifiedPreference extends Preference {
    /**
     * Only the XML-inflating constructors set this; a Preference built in code keeps 0, which as a
     * colour int is fully transparent.
     */
    private int backgroundColour = 0;

    public VerifiedPreference(Context context) {
        super(context);
    }

    public VerifiedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getBackgroundColour(attrs);
    }

    public VerifiedPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getBackgroundColour(attrs);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        view.setBackgroundColor(backgroundColour);
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.medium_gray));
        ViewUtils.setTextAppearance(textView, R.style.H3);
        // The title is given full width so that CENTER_HORIZONTAL gravity centres the text across
        // the whole row rather than inside a wrapped-width view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    private void getBackgroundColour(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.VerifiedPreference, 0, 0);
        try {
            backgroundColour = a.getColor(R.styleable.VerifiedPreference_vp_backgroundColor, ContextCompat.getColor(getContext(), R.color.white));
        } finally {
            // Recycling in finally returns the TypedArray to the framework even when reading the
            // colour throws.
            a.recycle();
        }
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }
    
    
}
