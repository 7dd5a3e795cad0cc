/*
 * Shows a checkable, sectioned list of every user except the current one, sorted by last name, so
 * the host activity can pick users to assign. The starting ticks come from the saved instance
 * state as comma-separated IDs, or otherwise from the host's OnUsersSelectedListener, which
 * onAttach stores before onCreate builds the data. SectionedListData holds the rows and ticks, and
 * PeopleAdapter renders them with lazily loaded avatars. The search view filters by first or last
 * name, and reset clears every tick after a confirm dialog. A finished User sync rebuilds the data
 * while keeping the current ticks, and saveSelections hands the ticked users back to the host.
 */
package com.alnonor.mobile.screens.contextdata.assign_users;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.google.common.base.Splitter;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.screens.customview.SearchViewBase;
import com.alnonor.mobile.screens.dashboard.ProfileImageListener;
import com.alnonor.mobile.screens.dashboard.VerifiedToolbar;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.ui.GoogleAnalyticsActivity;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.BitmapCacheLru;
import com.alnonor.mobile.webservices.NetworkManager;
import com.alnonor.mobile.webservices.sync.SyncManagerService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Lets the user select the users to assign to, with search and reset.
 */
public class AssignToFragment extends Fragment implements SearchViewBase.SearchViewListener
{
	public static final String TAG = "AssignToFragment";
	private AbsListView mListView;
	private PeopleAdapter mPeopleAdapter;
	/**
	 * Holds both the full user list and the view currently shown, which may be filtered, plus the
	 * tick state; setupData replaces it on every rebuild.
	 */
	private SectionedListData<User> mData;
	/**
	 * The host activity, cast in onAttach; it supplies the initial IDs and receives the final
	 * selection.
	 */
	private OnUsersSelectedListener mUserSelectionsListener;
	private SearchView mSearchView;
	private MenuItem mHelpMenuItem;
	private MenuItem mResetMenuItem;
	private MenuItem mCloseSearchMenuItem;
	private MenuItem mSearchViewMenuItem;
	/**
	 * CONSTANTS
	 */
	private static final String SELECTED_USER_IDS = "selected_user_ids";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A missing key or a null value maps to the empty default, so a rotation with nothing
		// ticked falls back to the host's IDs.
		if (savedInstanceState != null && !TextUtils.isEmpty(savedInstanceState.getCharSequence(SELECTED_USER_IDS, "")))
		{
			setupData(savedInstanceState.getCharSequence(SELECTED_USER_IDS));
		}
		else
		{
			setupData();
		}

		// Only a finished User sync rebuilds the list; page completions are ignored. It is active
		// only between onResume and onPause.
		mSyncListener = new SyncManagerService.OnSyncListener()
		{
			@Override
			public void onSyncTypeFinished(SyncLogObjectType type)
			{
				switch (type)
				{
					case User:
						reinit();
						break;
				}
			}

			@Override
			public void onSyncPageComplete(SyncLogObjectType type)
			{
				switch (type)
				{

				}
			}
		};

	}

	/**
	 * Parses the saved string into IDs, for example "3,7,12" becomes [3, 7, 12]; a piece that is
	 * not a number makes Integer.valueOf throw NumberFormatException.
	 */
	private void setupData(CharSequence charSequence)
	{
		// Possible saved instance data for selected user IDs, check if there is
		// saved data
		if (TextUtils.isEmpty(charSequence))
		{
			setupData();
		}
		else
		{
			List<Integer> ids = new ArrayList<Integer>();
			for (String s : Splitter.on(",").split(charSequence))
			{
				int userId = Integer.valueOf(s);
				ids.add(userId);
			}
			setupData(ids);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		SyncManagerService.registerListener(mSyncListener, SyncLogObjectType.User);
	}

	/**
	 * Relies on onAttach having already set mUserSelectionsListener, which the fragment lifecycle
	 * guarantees before onCreate.
	 */
	private void setupData()
	{
		setupData(mUserSelectionsListener.getSelectedUserIds());
	}

	/**
	 * Reloads users from the database, rebuilds the sectioned data sorted by last name and creates
	 * a fresh adapter; callers that already show a list must attach the new adapter themselves, as
	 * reinit does.
	 */
	private void setupData(List<Integer> selectedUserIds)
	{
		List<User> userRecords = DBUserHelper.getUsersExceptMe();
		mData = new SectionedListData<User>(userRecords, getMethodToSortOn());

		if (mUserSelectionsListener != null)
		{
			setUserIdsIsSelected(selectedUserIds, true);
		}

		mPeopleAdapter = new PeopleAdapter(getActivity(), mData);
	}

	/**
	 * Widgets that are initialized in our create view method
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.assign_to_fragment, container, false);
		mListView = (AbsListView) view.findViewById(R.id.list_view);
		// The adapter already exists because onCreate ran setupData before the view is created.
		mListView.setAdapter(mPeopleAdapter);
		mListView.setOnItemClickListener(mListClickListener);
		mListView.setFastScrollEnabled(true);
		mListView.setFastScrollAlwaysVisible(true);

		/**
		 * Release the photo bitmap of recycled cells
		 */
		mListView.setRecyclerListener(new AbsListView.RecyclerListener()
		{
			public void onMovedToScrapHeap(View view)
			{
				// Header cells carry no tag, so only person cells reach the ViewHolder cast.
				if (view != null && view.getTag() != null)
				{
					ViewHolder holder = (ViewHolder) view.getTag();
					if (holder.photoView != null)
					{
						holder.photoView.setImageBitmap(null);
					}
				}
			}
		});

		return view;
	}

	private SyncManagerService.OnSyncListener mSyncListener;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host must be a GoogleAnalyticsActivity holding a VerifiedToolbar; the title is set
		// here so it shows before the menu is built.
		GoogleAnalyticsActivity activity = (GoogleAnalyticsActivity) context;
		VerifiedToolbar toolbar = (VerifiedToolbar) activity.findViewById(R.id.verified_toolbar);
		if (toolbar != null)
		{
			toolbar.setTitle(DBResourceHelper.getLocaleString(R.string.select_users));
			activity.setSupportActionBar(toolbar);

		}
		try
		{
			mUserSelectionsListener = (OnUsersSelectedListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context + " must implement " + OnUsersSelectedListener.class.getSimpleName());
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Drops the pending avatar requests, which lazyLoadAvatar tags "user_avatar", so none
		// finish against a paused list.
		NetworkManager.getInstance(getActivity()).cancelQueueTag("user_avatar");
		SyncManagerService.unregisterListener(mSyncListener, SyncLogObjectType.User);
	}

	/**
	 * Fires when the menu for the fragment is created.
	 *
	 * @param menu     The menu whose contents are being populated.
	 * @param inflater The MenuInflater which can be used to inflate menu items
	 *                 from resources with in the menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clears items added by the activity or other fragments so only this screen's reset,
		// search, help and close items remain.
		menu.clear();

		inflater.inflate(R.menu.reset_search_help_menu, menu);

		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		mSearchViewMenuItem = menu.findItem(R.id.search_view_menu_item);
		// A SearchViewBase is installed so that its back-press callback can close the search mode
		// through onBackPressWhileSearchViewUp.
		mSearchViewMenuItem.setActionView(new SearchViewBase(getActivity()));
		mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchViewMenuItem);
		((SearchViewBase) mSearchView).setListener(this);

		mSearchView.setOnQueryTextListener(mSearchListener);

		// Get the search info from the search manager
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));


		// The search view stays hidden until the search item is tapped and showSearchView runs.
		mSearchView.setVisibility(View.INVISIBLE);
		mSearchView.setQueryHint(DBResourceHelper.getLocaleString(R.string.search_users));

		mHelpMenuItem = menu.findItem(R.id.help_menu_item);
		mResetMenuItem = menu.findItem(R.id.reset_menu_item);
		mCloseSearchMenuItem = menu.findItem(R.id.close_search_menu_item);

	}

	/**
	 * Fires when an item is selected from the menu.
	 *
	 * @param item The identifier corresponding to the item that was selected.
	 * @return True to consume the click here and not process through to other
	 * menus, false to continue for other menu parsing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true, and the search item returns false. Unknown items, and items
		// whose handling threw, fall through to the superclass.
		boolean result = true;

		try
		{
			switch (item.getItemId())
			{
				case R.id.close_search_menu_item:
					hideSearchView();
					return result;
				case R.id.reset_menu_item:
					confirmUserSelectionReset();
					return result;
				case R.id.search_view_menu_item:
					showSearchView();
					return false;
				case R.id.help_menu_item:
					/**
					 *	Begin by implementing the browser Intent
					 */
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(UrlHelper.getHelpUrl(UrlHelper.HelpPage.Assigned_Individual)));
					startActivity(browserIntent);
					return result;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			// Logs the resource entry name of the item rather than its raw ID, so the log shows
			// which item failed.
			Log.e(TAG, String.format("onOptionsItemSelected(%1$s)", getResources().getResourceEntryName(item.getItemId())), e);
		}

		result = super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * Hide menu items and show the search view.
	 */
	private void showSearchView()
	{
		// hide all menu items with exception of the close search button
		mSearchView.setVisibility(View.VISIBLE);
		mSearchView.setIconified(true);
		mSearchView.setFocusable(true);
		mSearchView.requestFocusFromTouch();

		mResetMenuItem.setVisible(false);
		mSearchViewMenuItem.setVisible(false);
		mHelpMenuItem.setVisible(false);
		mCloseSearchMenuItem.setVisible(true);
	}

	/**
	 * Hide the search view and show the menu items.
	 */
	private void hideSearchView()
	{
		mSearchView.setVisibility(View.GONE);
		mSearchView.setFocusable(false);
		mSearchViewMenuItem.collapseActionView();

		mResetMenuItem.setVisible(true);
		mSearchViewMenuItem.setVisible(true);
		mHelpMenuItem.setVisible(true);
		mCloseSearchMenuItem.setVisible(false);

		// Restores the unfiltered list, sorted by last name, so closing the search shows every
		// user again.
		mData.resetData(getMethodToSortOn());
		mPeopleAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressWhileSearchViewUp(SearchViewBase searchView)
	{
		hideSearchView();
	}

	/**
	 * Returns the getters the search term is matched against: first name at index 0 and last name
	 * at index 1; a getter that cannot be found leaves its slot null.
	 */
	private Method[] getMethodsToFilterOn()
	{
		Method[] methodArray = new Method[2];

		try
		{
			Method firstNameMethod = User.class.getMethod("getFirstname");
			Method lastNameMethod = User.class.getMethod("getLastname");

			methodArray[0] = firstNameMethod;
			methodArray[1] = lastNameMethod;
		}
		catch (Exception e)
		{
			// missing methods leave their entries null
		}

		return methodArray;
	}

	/**
	 * Returns the last-name getter that SectionedListData sorts and sections by, or null if User
	 * has no such method.
	 */
	private Method getMethodToSortOn()
	{
		Method method = null;

		try
		{
			method = User.class.getMethod("getLastname");
		}
		catch (Exception e)
		{
			// a missing method leaves the result null
		}

		return method;
	}

	/**
	 * Builds a set for constant-time lookups, then marks each matching user in the full list, not
	 * just the filtered view. For example, IDs [5, 9] against users 5 and 7 mark only user 5;
	 * unknown IDs and duplicates have no effect.
	 */
	public void setUserIdsIsSelected(List<Integer> userIds, boolean isSelected)
	{
		HashSet<Integer> selectedIds = new HashSet<Integer>(userIds.size());
		for (Integer userId : userIds)
		{
			selectedIds.add(userId);
		}
		List<User> dataSet = mData.getOriginalData();
		for (User userRecord : dataSet)
		{
			if (selectedIds.contains(userRecord.user_id))
			{
				mData.setIsSelected(userRecord, isSelected);
			}
		}
	}

	public List<User> getSelectedUserRecords()
	{
		return mData.getSelectedItems();
	}

	/**
	 * Removes all the items selected in ListView adapter.
	 */
	public void removeSelections()
	{
		mData.removeAllSelections();
		mPeopleAdapter.notifyDataSetChanged();
	}

	/**
	 * Saves the selections of users through callback.
	 */
	public void saveSelections()
	{
		// Reads the ticks from the data, not the visible rows, so users hidden by a search filter
		// are still reported.
		List<User> userRecords = getSelectedUserRecords();
		mUserSelectionsListener.onUsersSelected(userRecords);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stays null when nothing is ticked, so the key then maps to null and onCreate falls back
		// to the host's IDs.
		String comaSeperatedIds = null;
		if (outState != null)
		{
			List<User> userRecords = getSelectedUserRecords();
			for (User userRecord : userRecords)
			{
				// The first ID starts the string and later ones are appended with a leading comma;
				// users 3, 7 and 12 give "3,7,12".
				if (comaSeperatedIds == null)
				{
					comaSeperatedIds = String.valueOf(userRecord.user_id);
				}
				else
				{
					comaSeperatedIds += "," + userRecord.user_id;
				}
			}

			outState.putCharSequence(SELECTED_USER_IDS, comaSeperatedIds);
		}
	}

	private final SearchView.OnQueryTextListener mSearchListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextSubmit(String query)
		{
			// Returning false leaves submission to the SearchView's default handling, since
			// filtering already happens on every keystroke.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText)
		{
			// Refilters on every change by the first-name and last-name getters and keeps the
			// last-name sort, then hands the data back to the adapter, which refreshes.
			mData.filterDataBySearchTerm(newText, getMethodToSortOn(), getMethodsToFilterOn());
			mPeopleAdapter.setData(mData);

			return true;
		}
	};

	private final AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Section headers are not selectable; a tap on any other row flips its tick and
			// redraws the list.
			if (!mData.isHeaderPosition(position))
			{
				mData.setIsDataSelectedAtPosition(position, !mData.getIsPositionSelected(position));
				mPeopleAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * People Adapter for our Listview of People.
	 *
	 *
	 */
	public class PeopleAdapter extends BaseAdapter implements SectionIndexer
	{
		/**
		 * Shadows the fragment's mData; setData replaces it after each search filter.
		 */
		private SectionedListData mData;

		private static final int HeaderCellType = 0;
		private static final int DataCellType = 1;

		/**
		 * IDs of users whose avatar request failed; lazyLoadAvatar skips them so a missing photo
		 * is not requested again on every scroll.
		 */
		private final HashSet<Integer> mUsersWithoutThumbnail;
		private final ProfileImageListener mImageListener;

		public PeopleAdapter(Context context, SectionedListData data)
		{
			mContext = context;
			mData = data;
			mUsersWithoutThumbnail = new HashSet<Integer>();

			mImageListener = new ProfileImageListener()
			{
				@Override
				public void profileImageSuccessfulyLoaded(int userID, Bitmap image)
				{
					// Maps the user to their row, then to a child index among the visible cells.
					// With the row at 12 and the first visible row at 10, the photo goes into
					// child 2; a row that is off screen or not found (-1) gives an index outside
					// the range and is skipped.
					int listPosition = getListPosition(userID);
					int firstPosition = mListView.getFirstVisiblePosition();
					int viewIndex = listPosition - firstPosition;

					if (viewIndex >= 0 && viewIndex < mListView.getChildCount())
					{
						View cell = mListView.getChildAt(viewIndex);
						ViewHolder holder = (ViewHolder) cell.getTag();
						holder.photoView.setImageBitmap(image);

						// Cache the loaded bitmap in memory.
						BitmapCacheLru.addBitmap("user_" + userID, image);
					}
				}

				@Override
				public void profileImageLoadingFailed(int userID)
				{
					mUsersWithoutThumbnail.add(userID);
				}
			};
		}

		public void setData(SectionedListData data)
		{
			mData = data;
			notifyDataSetChanged();
		}

		private final Context mContext;

		@Override
		public int getCount()
		{
			return mData.getRowSize();
		}

		@Override
		public Object getItem(int position)
		{
			return mData.getItemForPosition(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Two view types keep the list from passing a recycled header view to a person row, or
			// the reverse, as convertView.
			return mData.isHeaderPosition(position) ? HeaderCellType : DataCellType;
		}

		@Override
		public int getViewTypeCount()
		{
			// Must match the number of types getItemViewType can return.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (mData.isHeaderPosition(position))
			{
				if (convertView == null)
				{
					convertView = View.inflate(mContext, R.layout.assign_to_header_layout, null);
				}

				String sectionTitle = mData.getHeaderTitleForPosition(position);

				TextView titleView = (TextView) convertView.findViewById(R.id.title_view);
				titleView.setText(sectionTitle);
			}
			else
			{
				User userRecord = (User) mData.getDataForPosition(position);

				ViewHolder holder;

				if (convertView == null)
				{
					// set layout value
					convertView = View.inflate(mContext, R.layout.person_cell, null);

					// set view holder
					holder = new ViewHolder();
					holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);

					holder.position = position;

					// set tag
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}

				lazyLoadAvatar(holder, userRecord);
				// Each person cell is rebound fully, photo, name and tick, because a recycled view
				// still shows another user's values.
				holder.title.setText(userRecord.toString());
				holder.checkBox.setChecked(mData.getIsPositionSelected(position));

				// Rows alternate by their index within the section: even indexes (0, 2, …) are
				// light gray and odd ones are white, so striping restarts under each header.
				int backgroundColour = R.color.white;
				int sectionIndex = mData.getIndexInSectionForPosition(position);
				if (sectionIndex % 2 == 0)
				{
					backgroundColour = R.color.super_light_gray;
				}
				convertView.setBackgroundColor(getColor(backgroundColour));
			}

			return convertView;
		}

		/**
		 * Lazy loading: Only load avatar if avatar bitmap is not cached and if
		 * it is not in mUsersWithoutThumbnail.
		 *
		 * @param holder     {@link ViewHolder} of view.
		 * @param userRecord {@link User} Entity Object.
		 */
		private void lazyLoadAvatar(final ViewHolder holder, final User userRecord)
		{
			// Cached bitmaps are set at once; otherwise a tagged network request runs and
			// mImageListener fills the cell if it is still visible when the image arrives.
			if (!mUsersWithoutThumbnail.contains(userRecord.user_id))
			{
				// Check if bitmap for image is already cached
				Bitmap b = BitmapCacheLru.getCachedBitmap("user_" + userRecord.user_id);
				if (b != null)
				{
					holder.photoView.setImageBitmap(b);
				}
				else
				{
					// MAKE LAZY REQUEST FOR BITMAP.
					NetworkManager.getInstance(mContext).profileThumbnailRequest("user_avatar", userRecord.user_id, mImageListener);
				}
			}

		}

		/**
		 * Scans the full user list for the ID and asks the data for that user's row in the current
		 * view; it returns -1 when no user matches.
		 */
		private int getListPosition(int userRecordId)
		{
			int listPosition = -1;
			List<User> data = mData.getOriginalData();
			for (Object dataObject : data)
			{
				User userRecord = (User) dataObject;
				if (userRecordId == userRecord.user_id)
				{
					listPosition = mData.getPositionOfItem(dataObject);
					break;
				}
			}
			return listPosition;
		}

		@Override
		public int getPositionForSection(int section)
		{
			// Fast scroll jumps to the header row of the chosen section, and getSections supplies
			// the titles shown in the scroll indicator.
			return mData.getHeaderPositionForSectionIndex(section);
		}

		@Override
		public int getSectionForPosition(int position)
		{
			return 0;
		}

		@Override
		public Object[] getSections()
		{
			return mData.getSectionTitles();
		}
	}

	/**
	 * Holds the views of a user cell (image, text and checkbox) so they are
	 * looked up only once.
	 */
	static class ViewHolder
	{
		ImageView photoView;
		TextView title;
		CheckBox checkBox;
		int position;
	}

	/**
	 * Activity implement this Interface to get Callbacks of user selections.
	 */
	public interface OnUsersSelectedListener
	{
		public List<Integer> getSelectedUserIds();

		public void onUsersSelected(List<User> userRecords);
	}

	/**
	 * @param id The color resource id, e.g. R.color.white.
	 * @return The int color from a given color resource id.
	 */
	private int getColor(int id)
	{
		return ContextCompat.getColor(getContext(), id);
	}

	/**
	 * setupData runs on the calling thread, which may be a sync thread. Only the adapter reset and
	 * refresh are posted to the UI thread. The users ticked on this screen stay ticked.
	 */
	private void reinit()
	{
		// Collects the current ticks first, because setupData replaces mData and they would
		// otherwise be lost.
		List<Integer> ids = new ArrayList<Integer>();
		for (User userRecord : getSelectedUserRecords())
		{
			ids.add(userRecord.user_id);
		}
		setupData(ids);
		final Activity activity = getActivity();
		if (mListView != null && mPeopleAdapter != null && activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The fresh adapter from setupData must be attached here, since the list still
					// holds the old one.
					mListView.setAdapter(mPeopleAdapter);
					mPeopleAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Shows a Dialog to confirm that the user wants to reset all of the user
	 * assignments.
	 */
	private void confirmUserSelectionReset()
	{
		String title = DBResourceHelper.getLocaleString(R.string.reset_assign_to);
		String message = DBResourceHelper.getLocaleString(R.string.confirm_reset_assigned_user);
		// No second message line is passed to the dialog.
		String message2 = null;
		String leftButtonText = DBResourceHelper.getLocaleString(R.string.cancel);
		String rightButtonText = DBResourceHelper.getLocaleString(R.string.confirm);

		final CustomDialog dialog = CustomDialog.newInstance("red_dialog", title, message, message2, leftButtonText, rightButtonText);
		dialog.show(getFragmentManager(), "tag");
		dialog.setAllOnClickListener(new CustomDialog.DialogListener()
		{
			@Override
			public void onFirstBtnClicked(CustomDialog thisDialog)
			{
				// Cancel only closes the dialog; the confirm button also clears every tick and
				// refreshes the list.
				dialog.dismiss();
			}

			@Override
			public void onSecondBtnClicked(CustomDialog thisDialog)
			{
				dialog.dismiss();
				removeSelections();
			}
		});
	}
}
