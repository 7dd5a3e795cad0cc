/*
 * Shows and edits the shared context data for photos as six ContextDataRow views. setArguments
 * binds a ContextData, by default the shared ContextData.getMyContextData(). onCreateView inflates
 * a themed layout, finds the rows, keys them by resource id and sends row clicks to the host's
 * OnContextListListener. onResume enables the rows and fills their text from the data. setEnabled,
 * reset and clear keep rows and data in step, and with no work order every row but the photo-set
 * row is cleared and disabled; subclasses change theme, lookup and texts through the protected
 * hooks.
 */
package com.alnonor.mobile.screens.contextdata;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.PhotoCategory;
import com.alnonor.mobile.db.sugarorm.PhotoTag;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.db.sugarorm.WorkOrder;
import com.alnonor.mobile.ui.GoogleAnalyticsActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ContextDataFragment extends Fragment {

    public final static String TAG = "ContextDataFragment";

    public static final String ARG_KEY_PHOTO_ID = "photo_id";
    public static final String ARG_KEY_TITLE = "title";

	/**
	 * Toolbar and action-bar title; taken from the ARG_KEY_TITLE argument, and when absent filled
	 * with the localized contextdata string the first time it is needed.
	 */
	private String mTitle;
	private OnContextListListener mContextListListener;

	/**
	 * Last value passed to setEnabled; disableAllRowsForMiscellaneous reads it to decide whether
	 * to also disable the rows.
	 */
	boolean isEnabled=false;

    private ContextData mContextData;
    public final ContextData getContextData(){return mContextData;}
    /**
     * Pushes the data to each row already in mRowsMap; rows are only put there in onCreateView, so
     * a call made before the view exists, as from setArguments, reaches no row.
     */
    public final void setContextData(ContextData _contextData){
       mContextData = _contextData;
       for (ContextDataRow row:getRows()){
           row.setProjectData(_contextData);
       }
    }
    private ContextDataRow mPhotoSetRow;
	private ContextDataRow mCategoryRow;
	private ContextDataRow mSubcategoryRow;
	private ContextDataRow mTagsRow;
	private ContextDataRow mAssignUsersRow;
	private ContextDataRow mNotesRow;
	/**
	 * Rows keyed by the context_data_*_row ids; this is the id a row click reports to the listener
	 * and that getRowForId looks up. Filled only by onCreateView.
	 */
	private final HashMap<Integer, ContextDataRow> mRowsMap = new HashMap<Integer, ContextDataRow>(6);

	public final Collection<ContextDataRow> getRows(){
        return mRowsMap.values();
	}

    @Override
    public void setArguments(android.os.Bundle bundle){
        super.setArguments(bundle);
        if(bundle != null) {
            mTitle = bundle.getString(ARG_KEY_TITLE);
        }
        setContextData(ContextData.getMyContextData());
    }

	protected int getStyleId(){
        return R.style.context_data_light;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// Inflating through a ContextThemeWrapper applies the getStyleId theme to this fragment's
		// layout only, so a subclass can swap in its own style.
		int styleId = getStyleId();
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), styleId);
        // Covers a fragment created without setArguments, so later calls such as initText have
        // data to read.
        if (mContextData==null){ mContextData = ContextData.getMyContextData();}
		LayoutInflater inflaterFromContextThemWrapper = inflater.cloneInContext(contextThemeWrapper);

		View rootView = inflaterFromContextThemWrapper.inflate(R.layout.fragment_context_data, container,false);
		hookElements(rootView);

		// The row fields are found by hookElements above, so this mapping must come after it.
		mRowsMap.put(R.id.context_data_photo_set_row, mPhotoSetRow);
		mRowsMap.put(R.id.context_data_category_row,  mCategoryRow);
		mRowsMap.put(R.id.context_data_subcategory_row,mSubcategoryRow);
		mRowsMap.put(R.id.context_data_tags_row,  mTagsRow);
		mRowsMap.put(R.id.context_data_assign_users_row,	mAssignUsersRow);
		mRowsMap.put(R.id.context_data_notes_row,  mNotesRow);

        View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each row's tag must be a string naming an id resource in the app package;
                // getIdentifier turns it into the int id passed to the listener, e.g. a tag
                // "context_data_tags_row" yields R.id.context_data_tags_row, which getRowForId
                // maps back to the tags row.
                String rowIdString = (String) view.getTag();
                int rowId = getResources().getIdentifier(rowIdString, "id",getActivity().getPackageName());
                mContextListListener.onContextRowSelected(ContextDataFragment.this,rowId);
            }
        };


        //hook up our click listeners for the rows.
        //loop through the rows and set an onclick listener for each.
        for (ContextDataRow row:getRows()){
            row.setOnClickListener(rowClickListener);
		}

        if(mTitle == null) {
            mTitle = DBResourceHelper.getLocaleString(R.string.contextdata);
        }

        // Requires the host activity's layout to contain R.id.toolbar_title; onResume sets the
        // same title on the support action bar.
        TextView titleView = (TextView) getActivity().findViewById(R.id.toolbar_title);
        titleView.setText(mTitle);
        return rootView;
	}

    /**
     * Forwards to the host, so onAttach must have stored a listener first.
     */
    public void applyContextList(){
        mContextListListener.onApplyContextList();
    }

	/**
	 * Refreshes every row's value text from mContextData; a null value makes a row fall back to
	 * its placeholder, so empty notes are passed as null rather than as an empty string.
	 */
	public void initText(){
		mPhotoSetRow.replaceSubtitleByWorkOrderReference(); //this just grabs from the shared data object, so it has to be explicitly updated
		mCategoryRow.replaceInstructionalText(getCategoryName());
		mSubcategoryRow.replaceInstructionalText(getSubcategoryName());
		mTagsRow.replaceInstructionalText(getCSVTags());
		mAssignUsersRow.replaceInstructionalText(getCSVContacts());
		if(getComments().length()<1){
			mNotesRow.replaceInstructionalText(null);
		}else{
			mNotesRow.replaceInstructionalText(getComments());
		}
	}

	@Override
	public final void onAttach(Context activity) {
		super.onAttach(activity);
		// The host must implement OnContextListListener; if it does not, the cast failure is only
		// logged and the listener stays null.
		try {
			mContextListListener = (OnContextListListener) activity;
		} catch (ClassCastException e) {
			Log.e(TAG, "onAttach", e);
		}
	}


	@Override
	public final void onResume() {
		super.onResume();
		// Enabling first lets a missing work order trigger disableAllRowsForMiscellaneous, so
		// initText then shows the already cleared data.
		setEnabled(true);

		// A failure here, such as a host that is not a GoogleAnalyticsActivity, is logged and
		// skips the remaining steps, leaving the row texts as they were.
		try {
			if (mTitle == null) {
				mTitle = DBResourceHelper.getLocaleString(R.string.contextdata);
			}
			setTitle(mTitle);
			initText();
		} catch (Exception e) {
			Log.e(TAG, "onResume", e);
		}
	}

	private void setTitle(String title) {
		// getActivity() is null once the fragment is detached, which the null check covers;
		// otherwise the host must be a GoogleAnalyticsActivity.
		GoogleAnalyticsActivity activity = (GoogleAnalyticsActivity) getActivity();
		if (activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null)
			    actionBar.setTitle(title);
		}
	}

    /**
     * Empties the bound data, shows each row's cleared value and leaves only the photo-set row
     * enabled. With no data bound yet it first binds the shared ContextData to the rows.
     */
    public final void reset(){
        if(mContextData==null){
            mContextData=ContextData.getMyContextData();
            mContextData.clear();
            setContextData(mContextData);
        }
        mContextData.clear();

        mPhotoSetRow.replaceSubtitleByWorkOrderReference();
        mCategoryRow.replaceInstructionalText(getCategoryName());
        mSubcategoryRow.replaceInstructionalText(getSubcategoryName());
        mTagsRow.replaceInstructionalText(getCSVTags());
        mAssignUsersRow.replaceInstructionalText(getCSVContacts());
        // Unlike initText this reads the comments straight from mContextData, bypassing any
        // subclass getComments override.
        if(mContextData.getAdditionalComments().length()<1){
            mNotesRow.replaceInstructionalText(null);
        }else{
            mNotesRow.replaceInstructionalText(mContextData.getAdditionalComments());
        }

        // setEnabled(false) disables every row, the subcategory row included, before the photo-set
        // row is turned back on.
        setEnabled(false);
        mPhotoSetRow.setEnabled(true);
    }

	/**
	 * Empties the data and puts every mapped row back to its placeholder; any exception is logged
	 * rather than thrown.
	 */
	public final void clear(){
		try {
            mContextData.clear();
			for(ContextDataRow row: mRowsMap.values()){
				row.replaceInstructionalText(null);
			}
		} catch (Exception e) {
			Log.e(TAG, "clear", e);
		}
	}

	/**
	 * Example: setEnabled(true) with a category whose photo_category_id is 5 and a work order with
	 * a non-zero id enables all six rows; with no category the subcategory row stays disabled;
	 * with no work order, or one whose id is 0, the data is cleared and only the photo-set row
	 * stays enabled.
	 */
	public final void setEnabled(boolean enabled) {
	    isEnabled=enabled;

        for(ContextDataRow row: mRowsMap.values()){
            row.setEnabled(enabled);
        }

        // Subcategory row should be enabled only if enabled && a category has been set
        boolean  enableSubcategory = enabled && hasCategoryInfo();
        mSubcategoryRow.setEnabled(enableSubcategory);

        if(isMiscellaneous()){
            disableAllRowsForMiscellaneous();
        }
    }

    //can override this to add additional stripping of the contextdata row.
    protected void disableAllRowsForMiscellaneous() {
        // The work order is read before clear() so it can be put back once the data is emptied.
        WorkOrder workOrder = getPhotoSet();

        this.clear();
        //the work order number row is still enabled, just needs to be re-jiggered to include this instead.
        mContextData.setWorkOrder(workOrder);
        if(workOrder != null) {
            mPhotoSetRow.replaceInstructionalText(workOrder.workorder_number);
        }

        //disable all other rows.
        if(isEnabled){
            for(ContextDataRow row:mRowsMap.values()){
                row.setEnabled(false);
            }
            mPhotoSetRow.setEnabled(true);
        }
    }

    /**
     * The argument is not used; the fragment's own mContextData is what gets saved.
     */
    protected void savePhotoDataPrefs(ContextData contextDataRecord) {
        mContextData.save(); //just ensure our local copy is synced.
    }

    protected WorkOrder getPhotoSet() {
        return mContextData.getWorkOrder();
    }

    private boolean isMiscellaneous() {

        // Rows count as miscellaneous when there is no work order or its id is 0.
        return getPhotoSet() == null || getPhotoSet().getId() == 0;
    }

    protected PhotoCategory getCategory() {
        return mContextData.getPhotoCategory();
    }
    protected String defaultCategoryName() {
        return DBResourceHelper.getLocaleString(R.string.no_category);
    }

    /**
     * Returns null when no category is set, so the row shows its placeholder; otherwise the name
     * comes from ContextData.getPhotoCategoryName.
     */
    private String getCategoryName() {
        String value = null;

        PhotoCategory category = mContextData.getPhotoCategory();

        if (category!=null) {
            value = mContextData.getPhotoCategoryName(value);
        }

        return value;
    }

    /**
     * Gates the subcategory row in setEnabled: needs a category with a positive photo_category_id.
     */
    public final boolean hasCategoryInfo(){
        return (  (mContextData.getPhotoCategory()!=null) && (mContextData.getPhotoCategory().photo_category_id>0));
    }


    protected String defaultSubcategoryName() {
        return DBResourceHelper.getLocaleString(R.string.no_subcategory);
    }

    protected PhotoCategory getSubcategory() {
        return mContextData==null?null:mContextData.getPhotoSubCategory();
    }

    /**
     * Unlike getCategoryName, this also requires a positive photo_category_id before asking for
     * the name.
     */
    private String getSubcategoryName() {
        String value = null;

        PhotoCategory category = mContextData.getPhotoSubCategory();

        if ((category!=null)&&( category.photo_category_id>0)) {
            value = mContextData.getPhotoSubCategoryName(value);
        }

        return value;
    }

    /**
     * Looks up by the context_data_*_row id reported through onContextRowSelected; null before
     * onCreateView or for an id not in the map.
     */
    public ContextDataRow getRowForId(Integer id){
        return mRowsMap.get(id);
    }

    protected String defaultTagString() {
        return DBResourceHelper.getLocaleString(R.string.select_tags);
    }

    /**
     * Returns null when there are no tags, so the row falls back to its placeholder.
     */
    private String getCSVTags(){
        String tagsCSV = null;

        List<PhotoTag> tags = getTags();

        if (!tags.isEmpty()) {
            tagsCSV = mContextData.getCSVTags(tagsCSV);
        }

        return tagsCSV;
    }

    /**
     * Never returns null: a missing tag list becomes an empty list.
     */
    private java.util.List<PhotoTag> getTags() {
        List<PhotoTag> tags = mContextData.getPhotoTags();
        if(tags==null){
            tags = new ArrayList<PhotoTag>();
        }

        return tags;
    }

    /**
     * Joins tag ids with commas, e.g. ids 4 and 9 give "4" and then "4,9"; returns null, not an
     * empty string, when there are no tags.
     */
    public String getCSVTagIDs(){
        String CSVTags = null;

        for(PhotoTag tag : getTags()){

            if (CSVTags == null) {
                CSVTags = "" + tag.getId();
            } else {
                CSVTags += "," + tag.getId();
            }
        }

        return CSVTags;
    }

    protected String defaultContactsString() {
        return DBResourceHelper.getLocaleString(R.string.select_assign);
    }

    /**
     * A null user list gives null and the placeholder; a non-null list, even an empty one, is
     * formatted by ContextData.getCSVContacts.
     */
    private String getCSVContacts(){
        String CSVContacts = null;

        List<User> contacts = mContextData.getAssignedUsers();

        if (contacts!=null) {
            CSVContacts = mContextData.getCSVContacts(CSVContacts);
        }

        return CSVContacts;
    }

	/**
	 * Can run before onCreateView, so it binds the shared data itself when none is set.
	 */
	protected String getComments(){
        if(mContextData==null) mContextData = ContextData.getMyContextData();
        return mContextData.getAdditionalComments();
    }

	/**
	 * Finds the six rows by their layout ids; onCreateView then keys them by the
	 * context_data_*_row ids. Subclasses extend this to find extra views.
	 */
	protected void hookElements(View rootView) {
		mPhotoSetRow = (ContextDataRow) rootView.findViewById(R.id.photo_set_row);
		mCategoryRow = (ContextDataRow) rootView.findViewById(R.id.category_row);
		mSubcategoryRow = (ContextDataRow) rootView.findViewById(R.id.subcategory_row);
		mTagsRow = (ContextDataRow) rootView.findViewById(R.id.tags_row);
		mAssignUsersRow = (ContextDataRow) rootView.findViewById(R.id.assign_users_row);
		mNotesRow = (ContextDataRow) rootView.findViewById(R.id.notes_row);

		if(mAssignUsersRow != null) {
			// The assign-users value can list several users, so it is allowed to wrap instead of
			// being cut off.
			TextView contents = (TextView) mAssignUsersRow.findViewById(R.id.category_message);
			makeTextBoxStretchVertically(contents);
		}
	}

	/**
	 * Removes ellipsizing and the line limit and lets the view grow to its content height across
	 * the full width.
	 */
	private void makeTextBoxStretchVertically(TextView textView){
		if (textView != null) {
			textView.setEllipsize(null);
			ViewGroup.LayoutParams parms = textView.getLayoutParams();
			parms.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			parms.width = ViewGroup.LayoutParams.MATCH_PARENT;
			textView.setMaxLines(Integer.MAX_VALUE);
			textView.setLayoutParams(parms);
		}
	}

    /**
     * Implemented by the hosting activity: a row click reports that row's id, and applyContextList
     * forwards the apply action.
     */
    public interface OnContextListListener {
        void onContextRowSelected(ContextDataFragment contextDataFragment, int rowId);
        void onApplyContextList();
    }

}
