/*
 * A text button, used as a menu item's action view, that mirrors that item and forwards taps to
 * it. setMenuData must run after inflation; it stores the menu, copies the item's title,
 * description and visibility, and installs a click listener that performs the item by ID.
 */
package com.alnonor.mobile.screens.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class ActionButton extends TextView
{
    public static final int  ATTR_STYLE = android.R.attr.actionButtonStyle;
    private             Menu mMenu;

    public ActionButton(Context context)
    {
        this(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, ATTR_STYLE);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setMinimumWidth(0);
        // Zero minimum width lets the button shrink to its text, plus 20 pixels of right padding.
        setPadding(0, 0, 20, 0);
    }

    public void setMenuData(Menu menu, int id)
    {
        mMenu = menu;
        final MenuItem mMenuItem = menu.findItem(id);

        setId(id);
        setText(mMenuItem.getTitle());

        OnClickListener mOnClick = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mMenu != null)
                {
                    mMenu.performIdentifierAction(getId(), 0);
                }
            }
        };
        this.setOnClickListener(mOnClick);
        this.setContentDescription(mMenuItem.getTitle());
        // Visibility is copied once; later setVisible calls on the item reach this view only if
        // setMenuData runs again.
        setVisibility(mMenuItem.isVisible() ? VISIBLE : GONE);
        invalidate();
    }
}
