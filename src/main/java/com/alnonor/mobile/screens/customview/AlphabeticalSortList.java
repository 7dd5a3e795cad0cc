/*
 * Wraps a ListView with a vertical strip of letters that jumps the list to the section under the
 * user's finger. The adapter is set through setListAdapter, which scans the sorted titles and
 * records the list position where each new uppercase first letter begins. In auto mode the strip
 * shows only those found letters, in list order. Otherwise it shows every configured indexing
 * character, and a touched letter with no entries falls back to the nearest earlier letter that
 * has some. Touches are ignored until an adapter has been set.
 */
package com.alnonor.mobile.screens.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fohlder.mobile.R;

public class AlphabeticalSortList extends RelativeLayout {

    private Context mContext;
    private ListView mListView;
    private LinearLayout mIndexLayout;
    private float mIndexTextSize;
    private int mIndexTextColor;
    private IndexBaseAdapter mIndexBaseAdapter;
    private boolean mIsAutoIndexingAllowed;
    /**
     * Maps the list position of the first item in each letter section to that uppercase letter;
     * keys rise in list order. It stays null until setListAdapter runs, which is what
     * displayListItem checks before acting.
     */
    private SparseArray<Character> mCharIndexList;
    private String mIndexingCharacters;
    /**
     * Set only in manual mode, to the length of the indexing characters.
     */
    private int mTotalNumOfAlphabetChar;

    /**
     * Reads no XML attributes, so mIndexingCharacters stays null and isAutoIndexing is true unless
     * the two-argument setListAdapter supplies characters.
     */
    public AlphabeticalSortList(Context context) {
        super(context);
        initialize(context);
    }

    public AlphabeticalSortList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
        setupAttributes(attrs);
    }

    public AlphabeticalSortList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
        setupAttributes(attrs);
    }

    private void initialize(Context context) {
        mContext = context;
        RelativeLayout mainLayout = (RelativeLayout) View.inflate(context, R.layout.alphabetic_sort_list, this);
        mIndexLayout = (LinearLayout) mainLayout.findViewById(R.id.alphabet_index_list);
        mListView = (ListView) mainLayout.findViewById(R.id.alphabet_list_view);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                positionTheCursor(firstVisibleItem);
            }
        });
        // Returning true consumes the down event, so move events keep arriving and dragging along
        // the strip keeps scrolling the list.
        mIndexLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                displayListItem(event.getY());
                return true;
            }
        });
    }

    private void setupAttributes(AttributeSet attributeSet) {
        final TypedArray attributes = mContext.obtainStyledAttributes(attributeSet, R.styleable.AlphabeticalSortList);
        int totalNumAttributes = attributes.getIndexCount();
        for (int i = 0; i < totalNumAttributes; i++) {
            int attribute = attributes.getIndex(i);
            switch (attribute) {
                case R.styleable.AlphabeticalSortList_asl_indexWidth:
                    // Only the existing layout params from the inflated layout are changed; the
                    // strip is forced to full height so the equal-slot maths in displayListItem
                    // covers the whole view.
                    RelativeLayout.LayoutParams params = (LayoutParams) mIndexLayout.getLayoutParams();
                    params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    params.width = attributes.getDimensionPixelSize(attribute, 35);
                    break;
                case R.styleable.AlphabeticalSortList_asl_indexBackgroundColor:
                    mIndexLayout.setBackgroundColor(attributes.getColor(attribute, getColor(android.R.color.white)));
                    break;
                case R.styleable.AlphabeticalSortList_asl_indexTextColor:
                    mIndexTextColor = attributes.getColor(attribute, getColor(android.R.color.black));
                    break;
                case R.styleable.AlphabeticalSortList_asl_indexTextSize:
                    mIndexTextSize = attributes.getDimension(attribute, 12.0F);
                    break;
                case R.styleable.AlphabeticalSortList_asl_autoIndexing:
                    mIsAutoIndexingAllowed = attributes.getBoolean(attribute, false);
                    break;
                case R.styleable.AlphabeticalSortList_asl_indexingCharacters:
                    mIndexingCharacters = attributes.getString(attribute);
                    if (mIndexingCharacters != null) {
                        // Uppercased so the characters match the uppercase first letters stored by
                        // createIndexList.
                        mIndexingCharacters = mIndexingCharacters.toUpperCase();
                    }
                    break;
            }
        }
        attributes.recycle();
    }

    private int getColor(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    /**
     * Splits the strip height into equal slots, one per entry, and turns the touch y into a slot.
     * For example, height 520 with 26 entries gives 20 px slots, and y = 45 selects slot 2. A
     * touch above or below the strip leaves listPosition at 0 and jumps to the top.
     */
    private void displayListItem(float yTouchedIndexed) {
        if (mCharIndexList != null) {
            int totalNumIndexes;
            if (isAutoIndexing()) {
                totalNumIndexes = mCharIndexList.size();
            } else {
                totalNumIndexes = mTotalNumOfAlphabetChar;
            }
            float heightOfEachIndex = mIndexLayout.getHeight() / (float) totalNumIndexes;
            int indexOfCharInArray = (int) (yTouchedIndexed / heightOfEachIndex);
            int listPosition = 0;
            if (isAutoIndexing()) {
                if (indexOfCharInArray < mCharIndexList.size() && indexOfCharInArray >= 0) {
                    listPosition = mCharIndexList.keyAt(indexOfCharInArray);
                }
            } else {
                if (indexOfCharInArray < mTotalNumOfAlphabetChar && indexOfCharInArray >= 0) {
                    listPosition = getPositionOfAlphabet(indexOfCharInArray);
                }
            }
            mListView.setSelection(listPosition);
        }
    }

    private void positionTheCursor(int firstVisibleItem) {

    }

    private boolean isAutoIndexing() {
        return mIsAutoIndexingAllowed || TextUtils.isEmpty(mIndexingCharacters);
    }

    private void addIndexChar(char character) {
        TextView textView = new TextView(mContext);
        // The weight of 1 set below gives every letter an equal share of the strip height, which
        // the equal-slot division in displayListItem relies on.
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 16.0F);
        textParam.gravity = Gravity.CENTER_HORIZONTAL;
        textParam.weight = 1.0F;
        textView.setLayoutParams(textParam);
        textView.setGravity(Gravity.CENTER);
        textView.setText(String.valueOf(character));
        textView.setTypeface(null, Typeface.BOLD);
        // The size attribute is read in pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mIndexTextSize);
        textView.setTextColor(mIndexTextColor);
        mIndexLayout.addView(textView);
    }

    public void setListAdapter(IndexBaseAdapter adapter) {
        mIndexBaseAdapter = adapter;
        // The adapter is attached before the scan because createIndexList counts items through
        // mListView.getCount().
        mListView.setAdapter(adapter);
        if (!adapter.isListTitleSorted()) {
            throw new IllegalArgumentException("The list has to be alphabetically sorted");
        }
        mCharIndexList = createIndexList(adapter);
        if (!isAutoIndexing()) {
            // In auto mode the letters were already added during the scan, so only manual mode
            // builds the strip here.
            addFullAlphabetCharacters();
        }
    }

    /***
     * Set this when you want to give a customize list of characters
     * example. ETSI because you have only pre selecting
     */

    public void setListAdapter(IndexBaseAdapter adapter, String alphabetToIndex) {
        mIndexBaseAdapter = adapter;
        // Must be non-null; it is uppercased before the one-argument overload checks
        // isAutoIndexing.
        mIndexingCharacters = alphabetToIndex.toUpperCase();
        setListAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return mListView.getAdapter();
    }

    /**
     * Only redraws the list; the letter index is rebuilt only by setListAdapter.
     */
    public void invalidateList() {
        mListView.invalidate();
    }

    private void addFullAlphabetCharacters() {
        mTotalNumOfAlphabetChar = mIndexingCharacters.length();
        for (int i = 0; i < mTotalNumOfAlphabetChar; i++) {
            char characterAtIndex = mIndexingCharacters.charAt(i);
            addIndexChar(characterAtIndex);
        }
    }

    /**
     * Searches for the touched character, then for each earlier one in turn, and returns the first
     * match's position, or 0 if none is in the list. For example, with characters "ABCDE" and
     * entries starting at A at 0 and C at 5, touching D misses and then finds C at 5. It runs at
     * most indexOfStringAlphabet + 1 searches.
     */
    private int getPositionOfAlphabet(int indexOfStringAlphabet) {
        char characterAtIndex = mIndexingCharacters.charAt(indexOfStringAlphabet);
        int indexOfValueCapital, position = 0, counter = 1;
        do {
            // Compared by value: indexOfValue compares boxed Characters by identity, and those
            // above 127 are separate objects.
            indexOfValueCapital = -1;
            for (int i = 0; i < mCharIndexList.size() && indexOfValueCapital < 0; i++) {
                if (mCharIndexList.valueAt(i) == characterAtIndex) {
                    indexOfValueCapital = i;
                }
            }
            if (indexOfValueCapital >= 0) {
                position = mCharIndexList.keyAt(indexOfValueCapital);
                break;
            }
            if (counter <= indexOfStringAlphabet) {
                characterAtIndex = mIndexingCharacters.charAt(indexOfStringAlphabet - counter);
            }
            counter++;
        } while (counter - 1 <= indexOfStringAlphabet);
        return position;
    }

    /**
     * Records a letter at position 0 and at every position whose uppercase first letter differs
     * from the previous item's. For example, "apple", "Avocado", "banana" give {0: 'A', 2: 'B'}.
     * Every title must be non-empty, because charAt(0) is read for each one.
     */
    private SparseArray<Character> createIndexList(IndexBaseAdapter adapter) {
        if (mCharIndexList != null) {
            //clear it.
            mCharIndexList.clear();
            // Views from an earlier adapter are removed so that re-setting an adapter does not
            // stack duplicate letters.
            mIndexLayout.removeAllViews();
        }
        int totalIndexCount = mListView.getCount();
        SparseArray<Character> indexedChars = new SparseArray<>();
        for (int i = 0; i < totalIndexCount; i++) {
            char currentChar = Character.toUpperCase(adapter.getIndexedTitle(i).charAt(0));
            if (i > 0) {
                char prevChar = Character.toUpperCase(adapter.getIndexedTitle(i - 1).charAt(0));
                if (currentChar != prevChar) {
                    autoIndex(currentChar);
                    indexedChars.put(i, currentChar);
                }
            } else {
                autoIndex(currentChar);
                indexedChars.put(i, currentChar);
            }
        }
        return indexedChars;
    }

    /**
     * Adds the letter during the scan, so in auto mode the strip order matches the order in the
     * list.
     */
    private void autoIndex(char currentChar) {
        if (isAutoIndexing()) {
            addIndexChar(currentChar);
        }
    }
}
