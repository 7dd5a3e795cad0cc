package com.alnonor.mobile.screens.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.utils.ViewUtils;

/**
 * SearchView with white H4 query text and a hidden clear button. It reports the back key to a
 * listener.
 */
public class SearchViewBase extends SearchView {

    public interface SearchViewListener {
        void onBackPressWhileSearchViewUp(SearchViewBase searchView);
    }

    private SearchViewListener mListener = null;

    public SearchViewBase(Context context) {
        super(context);
        setup();
    }

    public SearchViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        // Framework child views are looked up by resource name at runtime.
        int id = getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) findViewById(id);
        textView.setTextColor(Color.WHITE);
        ViewUtils.setTextAppearance(textView, R.style.H4);

        int closeImageId = getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeImage = (ImageView) findViewById(closeImageId);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        closeImage.setVisibility(INVISIBLE);
    }

    public void setListener(SearchViewListener searchViewListener) {
        mListener = searchViewListener;
    }

    /**
     * With a listener set, the back key is consumed before the input method and reported once, on
     * its release. Every other key goes on as usual.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (mListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mListener.onBackPressWhileSearchViewUp(this);
            }
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
