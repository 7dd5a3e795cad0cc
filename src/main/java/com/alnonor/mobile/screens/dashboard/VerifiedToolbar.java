/*
 * Toolbar that centers every TextView child and wires optional camera and context-data buttons
 * once inflation finishes. setTitle updates the built-in title as well as any custom title view.
 */
package com.alnonor.mobile.screens.dashboard;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;

/**
 * Toolbar with buttons for in-screen actions.
 */
public class VerifiedToolbar extends Toolbar {

	private TextView mTitle;
	private Context context;

	public VerifiedToolbar(final Context context) {
		super(context);
		this.context = context;
	}

	public VerifiedToolbar(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
	}

	@Override
	public void onViewAdded(final View child) {
		// Each TextView added gets wrap-content width, full height and horizontal centering.
		if (child instanceof TextView) {
			final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			child.setLayoutParams(lp);
		}
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		addListeners(context);
		// Child views exist only after inflation, so until now mTitle is null and setTitle updates
		// only the built-in title.
		mTitle = (TextView) findViewById(R.id.toolbar_title);
	}

	private void addListeners(final Context context) {
		ImageButton mCamera = ((ImageButton) findViewById(R.id.cam_button));
		if (mCamera != null) {
			mCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VerifiedMobileApplication.launchCamera(context, CameraActivity.class);
				}
			});
		}

        ImageButton mContextData = ((ImageButton) findViewById(R.id.context_button));
        if (mContextData != null) {
            mContextData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be an Activity, or this cast throws when the button is
                    // tapped.
                    VerifiedMobileApplication.showPhotoData((Activity) context, ContextDataActivity.class);
                }
            });
        }
	}

	@Override
	public void setTitle(@StringRes final int resId) {
		super.setTitle(resId);
		// The custom title view is optional, so the built-in title is always set and the custom
		// view only when present.
		if (mTitle != null) {
			mTitle.setText(resId);
		}
	}

	@Override
	public void setTitle(final CharSequence title) {
		super.setTitle(title);
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}
}
