/*
 * Lays a client adapter's rows side by side in a horizontal strip by turning an ordinary ListView
 * on its side. The inner list is rotated -90 degrees about its top-left corner and placed so that
 * its turned shape fills this view. Each row wraps the client's view in a cell turned +90 degrees,
 * so the two turns cancel and the content reads upright. setAdapter wraps the client adapter in
 * HorizontalListViewAdapter, which passes counts, items and ids straight through and only adds the
 * turned cell. Measuring and layout swap width and height at both levels to match the turns.
 */
package com.alnonor.mobile.screens.expandablelistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fohlder.mobile.R;

public class HorizontalListViewLayout extends ViewGroup {
    /**
     * Every count, item, id and view the wrapper returns comes from this adapter, so it must be
     * set before the list asks for data.
     */
    public BaseAdapter mClientAdapter;
    public ListView mListView;

    public HorizontalListViewLayout(Context context) {
        super(context);
        setup(null);
    }

    public HorizontalListViewLayout(Context context,
                                    AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public HorizontalListViewLayout(Context context,
                                    AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    private void setup(AttributeSet attrs) {
        mListView = new ListView(getContext()) {
            // The list is measured with an unlimited width, and ListView then adds the scrollbar
            // width to its measured width. Returning 0 keeps that width, which becomes this
            // layout's height, equal to the rows alone.
            @Override
            public int getVerticalScrollbarWidth() {
                return 0;
            }

        };

        int dividerDrawableId = 0;
        Drawable divider = null;
        // attrs is null for the code-only constructor; no resource id is found then, and the
        // divider stays null.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.HorizontalListViewLayout,
                0, 0);
        try {
            dividerDrawableId = a.getResourceId(R.styleable.HorizontalListViewLayout_hlv_divider, 0);
        } finally {
            a.recycle();
        }

        // A resource id of 0 means the attribute was not set; the list then gets a null divider,
        // which gives it no divider height.
        if (dividerDrawableId > 0) {
            divider = ContextCompat.getDrawable(getContext(), dividerDrawableId);
        }

        mListView.setDivider(divider);

        // With the pivot at the top-left corner, a -90 degree turn maps the list's point (x, y) to
        // (y, -x). Rows that ran downward now run to the right, and the list's width now rises
        // upward from its top edge.
        mListView.setPivotX(0);
        mListView.setPivotY(0);
        mListView.setRotation(-90);
        mListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        addView(mListView);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listItemClickListener){
        mListView.setOnItemClickListener(listItemClickListener);
    }

    public void setAdapter(BaseAdapter adapter) {
        // This must be stored before the list gets the wrapper, because setting the adapter makes
        // the list call the wrapper's getCount, which reads this field.
        mClientAdapter = adapter;
        final HorizontalListViewAdapter wrapper = new HorizontalListViewAdapter(getContext());
        // The client's change notices are passed on, so the list reloads with the client's data.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                wrapper.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                wrapper.notifyDataSetInvalidated();
            }
        });
        mListView.setAdapter(wrapper);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The axes are crossed: this view's width caps the list's height, which becomes the
        // strip's length. The list's width, which becomes the strip's thickness, is left unlimited
        // so it fits the rows.
        int listViewHeightSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int listViewWidthSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);

        mListView.measure(listViewWidthSpec, listViewHeightSpec);

        int listViewWidth = mListView.getMeasuredWidth();
        // The list's measured width becomes this view's height. For example, a 300-wide view with
        // a list measuring 120 by 300 becomes a 300 by 120 strip.
        setMeasuredDimension(width, listViewWidth);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = b - t;

        final int listViewHeight = mListView.getMeasuredHeight();
        final int listViewWidth = mListView.getMeasuredWidth();

        int childL = 0;
        int childR = 0 + listViewWidth;
        // The list's top edge sits on this view's bottom, and turned upward from there its width
        // covers y from height down to 0. For example, with a height of 120 and a list width of
        // 120 it spans y 0 to 120, while its height runs along x from 0.
        int childT = height;
        int childB = height + listViewHeight;

        mListView.layout(childL, childT, childR, childB);
    }

    private class HoriztonalCellLayout extends FrameLayout {
        View mContentView;

        public HoriztonalCellLayout(Context context) {
            super(context);
        }

        public HoriztonalCellLayout(Context context,
                                    AttributeSet attrs) {
            super(context, attrs);
        }

        public HoriztonalCellLayout(Context context,
                                    AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Returns the client view's tag, so tag lookups on a row see the client's tag and not the
         * cell's.
         */
        public Object getTag() {
            return (mContentView == null) ? null : mContentView.getTag();
        }

        /**
         * Gives back the old client view detached, so the client adapter can reuse it. Without
         * this, setContentView would add a second child.
         */
        public View removeContentView() {
            View contentView = mContentView;
            removeView(mContentView);
            mContentView = null;
            return contentView;
        }

        public void setContentView(View view) {
            mContentView = view;
            ViewGroup.LayoutParams origLayoutParams = view.getLayoutParams();
            // The client view's width and height are copied into FrameLayout params; a view
            // inflated without a parent has none and wraps its content.
            ViewGroup.LayoutParams layoutParams = (origLayoutParams == null)
                    ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    : new LayoutParams(origLayoutParams.width, origLayoutParams.height);
            mContentView.setLayoutParams(layoutParams);

            mContentView.setPivotX(0.0f);
            mContentView.setPivotY(0.0f);
            // Turned +90 degrees about its top-left to undo the list's -90 degree turn. The point
            // (x, y) maps to (-y, x), so the view now extends to the left of its layout position.
            mContentView.setRotation(90);

            addView(mContentView);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The cell sizes itself from the client view's own params and ignores the specs the
            // list passes in.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mContentView.getLayoutParams();

            int widthSpecFlag = MeasureSpec.EXACTLY;
            int heightSpecFlag = MeasureSpec.EXACTLY;

            // WRAP_CONTENT and MATCH_PARENT (both negative) measure with no limit, as the list
            // measures its turned axis with none; any other value is used as an exact size.
            if (layoutParams.width < 0) {
                widthSpecFlag = MeasureSpec.UNSPECIFIED;
            }

            if (layoutParams.height < 0) {
                heightSpecFlag = MeasureSpec.UNSPECIFIED;
            }

            mContentView.measure(MeasureSpec.makeMeasureSpec(layoutParams.width, widthSpecFlag),
                    MeasureSpec.makeMeasureSpec(layoutParams.height, heightSpecFlag));

            int contentWidth = mContentView.getMeasuredWidth();
            int contentHeight = mContentView.getMeasuredHeight();
            // Width and height are swapped because the turned content fills a box as wide as its
            // height and as tall as its width. For example, 80 by 50 content gives a cell 50 wide
            // and 80 tall.
            setMeasuredDimension(contentHeight, contentWidth);

        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int width = r - l;

            final int contentHeight = mContentView.getMeasuredHeight();
            final int contentWidth = mContentView.getMeasuredWidth();

            // Rotation is taken into account so width and height are reversed.

            int childL = width;
            // Laid out from the cell's right edge, so after the turn it spans x from 0 to width
            // and y from 0 to its own width. For example, 80 by 50 content laid out at left 50
            // ends up covering x 0 to 50 and y 0 to 80.
            int childR = width + contentWidth;
            int childT = 0;
            int childB = 0 + contentHeight;

            mContentView.layout(childL, childT, childR, childB);
        }
    }

    public class HorizontalListViewAdapter extends BaseAdapter {
        private final Context mContext;

        public HorizontalListViewAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mClientAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mClientAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mClientAdapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HoriztonalCellLayout rowView = null;

            if (convertView == null) {
                rowView = new HoriztonalCellLayout(mContext);
                // A new cell wraps its content in both directions inside the list; its real size
                // comes from the cell's onMeasure.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowView.setLayoutParams(layoutParams);
                View contentView = mClientAdapter.getView(position, null, parent);

                rowView.setContentView(contentView);
            } else {
                rowView = (HoriztonalCellLayout) convertView;
                // The old client view is detached first so the client may return it as the new
                // content. Adding a view that still has a parent throws.
                View reusableView = rowView.removeContentView();
                View replacementContent = mClientAdapter.getView(position, reusableView, parent);
                rowView.setContentView(replacementContent);
            }

            return rowView;
        }
    }
}
