package com.alnonor.mobile.screens.customview;

import android.widget.BaseAdapter;

/**
 * Adapter for indexed lists. Each position supplies the title that the index displays.
 */
public abstract class IndexBaseAdapter extends BaseAdapter {

    /**
     * Returns the title shown in the index for the given position.
     * 
     * @param index the given position in the list
     * @return String representation of what will be displayed in the index
     */
    abstract public String getIndexedTitle(int index);
    
    /**
     * Returns whether the list titles are sorted.
     * 
     * @return true if the list titles are sorted
     */
    abstract public boolean isListTitleSorted();

}
