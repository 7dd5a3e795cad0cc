package com.alnonor.mobile;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator (ViewSwitcher, ViewFlipper) run Android's own code. Robolectric's default
 * shadow replaces setDisplayedChild with one that does not wrap an index past the last child to
 * the first, as Android does, and then shows no child at all (CustomDialog's alert page).
 * Registered for every test in robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class AndroidViewAnimator extends ShadowViewGroup {
}
