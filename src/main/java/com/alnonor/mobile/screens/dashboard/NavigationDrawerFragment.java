/*
 * Builds the side navigation drawer as a list with a profile header for the logged-in user,
 * followed by a fixed set of menu entries. Each entry carries a title, an icon, an enum type and
 * an optional class to launch. The host activity becomes the callback receiver in onAttach, then
 * calls setFragmentContainer and setUp to bind its content frame and DrawerLayout, and from then
 * on receives every selection through onNavigationDrawerItemSelected. List positions count the
 * header, so they are shifted by the header count before they reach the adapter. While the drawer
 * slides, the content frame and the toolbar move sideways by the same amount, so the drawer pushes
 * the screen instead of covering it.
 */
package com.alnonor.mobile.screens.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.sugarorm.Account;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.preferences.PrefsFragment;
import com.alnonor.mobile.screens.expandablelistview.AccountPhotosFragment;
import com.alnonor.mobile.screens.expandablelistview.AssignedPhotosFragment;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.webservices.BitmapCacheLru;
import com.alnonor.mobile.webservices.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment implements ProfileImageListener {

	public enum NavigationMenuItem {

		Dashboard,
		AccountPhotos,
		AssignedPhotos,
		Relationshps,
		Notifications,
		Settings,
		Help,
		Logout;

		/**
		 * Returns the one-based ordinal. The loop always matches this constant, so Dashboard gives
		 * 1 and Logout gives 8, and the 0 default is never returned.
		 */
		public int getPosition() {
			int position = 0;
			for (int index = 0; index < values().length; index++) {
				if (equals(values()[index])) {
					position = index + 1;
					break;
				}
			}
			return position;
		}
	}

	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	/**
	 * Position in the ListView with the header included. With one header at position 0, the
	 * default 1 is the first adapter entry.
	 */
	private int mCurrentSelectedPosition = 1;

	FrameLayout mFragmentContainer;

	private DrawerAdapter mDrawerAdapter;

	private boolean mFromSavedInstanceState;
	/**
	 * When true, the first-launch auto-open in setUp and the full-width shift in onResume are
	 * skipped.
	 */
	private boolean mUserLearnedDrawer;

	private View mListHeaderProfile;

	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUserLearnedDrawer = CacheManager
				.getInstance(VerifiedMobileApplication.getContext())
				.getSharedPreferences()
				.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// Overrides the stored preference, so the flag is true from here on. As a result, the
		// auto-open, the save on first open and the onResume shift never run.
		mUserLearnedDrawer = true;

		// A recreated fragment takes back its saved position, and onCreateView re-selects it.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The layout root must be a ListView for this cast to succeed.
		mDrawerListView = (ListView) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);

		mListHeaderProfile = inflater.inflate(R.layout.drawer_header,
				mDrawerListView, false);

		// The header is added before setAdapter, which older platform versions require for header
		// views.
		mDrawerListView.addHeaderView(mListHeaderProfile);

		populateProfile();

		mDrawerAdapter = new DrawerAdapter(getActivity());
		mDrawerListView.setAdapter(mDrawerAdapter);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Taps on the header fall below the header count and are ignored, so no negative
				// adapter index is ever looked up.
				if (position >= mDrawerListView.getHeaderViewsCount())
					selectItem(position);
			}
		});
		// onAttach has already set mCallbacks, so the activity gets the initial or restored
		// selection as soon as the view is built.
		selectItem(mCurrentSelectedPosition);
		return mDrawerListView;
	}

	/**
	 * Stays false until setUp has supplied the DrawerLayout.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void setFragmentContainer(final FrameLayout fragmentHostContainer) {
		mFragmentContainer = fragmentHostContainer;
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {

		// The view found by this id is the drawer pane that is opened, closed and queried in
		// isDrawerOpen.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// With a transparent scrim, the content is not dimmed while it slides beside the drawer.
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				R.drawable.ic_gen_menu, /* nav drawer image to replace 'Up' caret */
				R.string.navigation_drawer_open, /* "open drawer" description for accessibility */
				R.string.navigation_drawer_close /* "close drawer" description for accessibility */) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				// Callbacks can arrive after detach, when getActivity() would be null.
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);

				// The drawer width scales the 0 to 1 slide offset. For example, a 300 px list at
				// offset 0.5 moves the content and toolbar to x = 150.
				float openX = mDrawerListView.getWidth();
				final float xPos = slideOffset * openX;
				moveScreen(xPos);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				if (!isAdded()) {
					return;
				}

				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag to prevent auto-showing
					mUserLearnedDrawer = true;
					SharedPreferences sp = CacheManager
							.getInstance(
									VerifiedMobileApplication.getContext())
							.getSharedPreferences();

					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
		// per the navigation drawer design guidelines.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		// The toggle still handles the home button and drawer events, but it draws no indicator of
		// its own.
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		// Registering the toggle is what routes slide, open and close events to the overrides
		// above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Records and checks the list position and closes the drawer if setUp has run. It then
	 * forwards the position with the type, title and class looked up at position minus the header
	 * count. A position below the header count would give a negative index, and List.get would
	 * throw.
	 */
	protected void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position,
					getItemTypeAtIndex(position),
					getDrawerTitleAtIndex(position),
					getClassAtIndex(position));
		}
	}

	/**
	 * With one header, list position 1 becomes adapter index 0, which is AccountPhotos, and
	 * position 5 becomes index 4, which is Logout.
	 */
	private NavigationMenuItem getItemTypeAtIndex(int drawerItemIndex) {
		drawerItemIndex -= mDrawerListView.getHeaderViewsCount();
		return mDrawerAdapter.getItemTypeAtIndex(drawerItemIndex);
	}

	public String getDrawerTitleAtIndex(int drawerItemIndex) {
		drawerItemIndex -= mDrawerListView.getHeaderViewsCount();
		return mDrawerAdapter.getTitleAtIndex(drawerItemIndex);
	}

	public Class<?> getClassAtIndex(int drawerItemIndex) {
		drawerItemIndex -= mDrawerListView.getHeaderViewsCount();
		return mDrawerAdapter.getClassForIndex(drawerItemIndex);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The hosting context must implement the callbacks. If it does not, the cast fails and
			// is rethrown with an explanatory message.
			mCallbacks = (NavigationDrawerCallbacks) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mUserLearnedDrawer) {
			// The list has no width until layout, so the shift waits for the first global layout
			// pass.
			ViewTreeObserver vto = mDrawerListView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					ViewTreeObserver treeObserver = mDrawerListView.getViewTreeObserver();
					// move main
					float xPos = mDrawerListView.getWidth();
					moveScreen(xPos);
					// Removing the listener makes the shift run only once.
					treeObserver.removeOnGlobalLayoutListener(this);
				}
			});
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that selectItem, which checks for null, stops calling a detached activity.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the list position, header included, and onCreate reads it back.
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button press to open or close the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private ActionBar getActionBar() {
		// The host must be an AppCompatActivity, or this cast throws.
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	public View getActionBarView() {
		Window window = getActivity().getWindow();

		View v = window.getDecorView();
		// Returns null when the window has no view with this toolbar id.
		return v.findViewById(R.id.verified_toolbar);
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position, NavigationMenuItem type, String title, Class clazzToLaunch);
	}

	private void moveScreen(float xPosition) {
		// Requires setFragmentContainer to have been called first, or mFragmentContainer is null.
		mFragmentContainer.setX(xPosition);
		getActionBarView().setX(xPosition);
	}

	/**
	 * Fills the header with the logged-in user's name, account name and avatar. Nothing changes
	 * when no user is logged in.
	 */
	private void populateProfile() {
		User user = DBUserHelper.getLoggedInUser();
		if (user != null) {
			TextView personName = (TextView) mListHeaderProfile.findViewById(R.id.name);
			TextView companyName = (TextView) mListHeaderProfile.findViewById(R.id.company_name);
			personName.setText(user.toString());

			Account accountRecord = user.account;
			if (accountRecord == null)
				companyName.setText("");
			else
				companyName.setText(accountRecord.account_name);

			ImageView profileImageView = (ImageView) mListHeaderProfile.findViewById(R.id.photoset_cell_thumbnail);
			if (profileImageView != null) {
				// The tag holds the user currently shown, so repeated calls for an equal user skip
				// the cache lookup and the network request.
				if (profileImageView.getTag() == null || !profileImageView.getTag().equals(user)) {
					profileImageView.setTag(user);
					// For example, user 42 is stored under the key "user_42", the same key the
					// success callback writes.
					Bitmap image = BitmapCacheLru.getCachedBitmap("user_" + user.user_id);
					if (image != null) {
						showBitmapAvatar(image);
					} else {
						// On a cache miss, this fragment is passed as the listener, so the result
						// comes back through profileImageSuccessfulyLoaded.
						NetworkManager.getInstance(getActivity()).profileThumbnailRequest("imageRequest", user.user_id, this);

					}
				}
			}
		}
	}

	@Override
	public void profileImageSuccessfulyLoaded(final int userID, Bitmap image) {
		if (image != null) {
			BitmapCacheLru.addBitmap("user_" + userID, image);
			showBitmapAvatar(image);
		}
	}

	/**
	 * A failed load does nothing, and the header keeps its current image.
	 */
	@Override
	public void profileImageLoadingFailed(int userId) {

	}

	private void showBitmapAvatar(final Bitmap image) {

		final ImageView profileImageView = (ImageView) mListHeaderProfile.findViewById(R.id.photoset_cell_thumbnail);
		if (profileImageView != null) {
			// Posting to the view runs the update on the UI thread, whichever thread delivered the
			// bitmap.
			profileImageView.post(new Runnable() {
				@Override
				public void run() {
					profileImageView.setImageBitmap(image);
					profileImageView.invalidate();
				}
			});
		}
	}


	/**
	 * Supplies the menu rows. Its index getters take adapter indexes, not list positions, and an
	 * out-of-range index throws from List.get.
	 */
	public class DrawerAdapter extends BaseAdapter {

		final List<DrawerItemConfig> mItemConfigs;
		final Context mContext;
		final LayoutInflater mLayoutInflater;

		/**
		 * Rows at this adapter index or later get the small height.
		 */
		private final static int StartIndexReducedHeightCells = 5; // Start index there must the first drawer item positioned we want to give less height

		private DrawerItemConfig createItemConfig(int titleResourceId, int drawableIconId, Class clazz, NavigationMenuItem itemType) {
			return new DrawerItemConfig(DBResourceHelper.getLocaleString(titleResourceId), drawableIconId, clazz, itemType);
		}

		private class DrawerItemConfig {
			public final String title;
			public final int drawableId;
			public final Class clazzToLaunch;
			public final NavigationMenuItem itemType;


			private DrawerItemConfig(final String itemTitle, int drawableResourceId, Class classToLaunch, NavigationMenuItem itemType) {
				this.title = itemTitle;
				this.drawableId = drawableResourceId;
				this.clazzToLaunch = classToLaunch;
				this.itemType = itemType;
			}
        }

		public DrawerAdapter(Context c) {
			mContext = c;
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The list order sets the row order. Help and Logout have no class to launch, so the
			// activity receives null for them.
			mItemConfigs = new ArrayList<>(0);

			// the order of the elements correspond to the order of the list presented in the drawer
			mItemConfigs.add(createItemConfig(R.string.account_photos, R.drawable.ic_mnu_account, AccountPhotosFragment.class, NavigationMenuItem.AccountPhotos));
			mItemConfigs.add(createItemConfig(R.string.assigned_photos, R.drawable.ic_mnu_assigned, AssignedPhotosFragment.class, NavigationMenuItem.AssignedPhotos));
			mItemConfigs.add(createItemConfig(R.string.settings, R.drawable.ic_mnu_settings, PrefsFragment.class, NavigationMenuItem.Settings));
			mItemConfigs.add(createItemConfig(R.string.help, R.drawable.ic_mnu_help, null, NavigationMenuItem.Help));
			mItemConfigs.add(createItemConfig(R.string.logout, R.drawable.ic_mnu_logout, null, NavigationMenuItem.Logout));

		}
		public String getTitleAtIndex(int index){
			DrawerItemConfig config = mItemConfigs.get(index);
			return config != null ? config.title : null;
		}

		private Drawable getDrawableAtIndex(int index){
			DrawerItemConfig config = mItemConfigs.get(index);
			return config != null ? ResourcesCompat.getDrawable(getResources(), config.drawableId, null) : null;
		}

		public Class<?> getClassForIndex(int index) {
			DrawerItemConfig config = mItemConfigs.get(index);
			return config != null ? config.clazzToLaunch : null;
		}

		public NavigationMenuItem getItemTypeAtIndex(int index) {
			DrawerItemConfig config = mItemConfigs.get(index);
			return config != null ? config.itemType : null;
		}

		@Override
		public int getCount() {
			return mItemConfigs.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {

				// Inflating with the ListView as parent but not attaching gives the row
				// AbsListView.LayoutParams, which the cast below relies on.
				convertView = mLayoutInflater.inflate(R.layout.drawer_cell, mDrawerListView, false);
				ViewHolder viewHolder = new ViewHolder();

				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.icon = (ImageView) convertView.findViewById(com.alertdialogpro.R.id.icon);
				convertView.setTag(viewHolder);
			}

			// Render cell item value based on the given position
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.name.setText(getTitleAtIndex(position));
			viewHolder.icon.setImageDrawable(getDrawableAtIndex(position));

			// From index 5 on the cell height is reduced
			AbsListView.LayoutParams cellParams = (AbsListView.LayoutParams) convertView.getLayoutParams();

			// The height is reset to the normal size first, because a recycled row may still carry
			// the small height.
			cellParams.height = (int) mContext.getResources().getDimension(R.dimen.drawer_item_height);

			if (position >= StartIndexReducedHeightCells) {
				// These cells should have a reduced height
				cellParams.height = (int) mContext.getResources().getDimension(R.dimen.drawer_item_height_small);
			}

			convertView.setLayoutParams(cellParams);

			return convertView;
		}

		private class ViewHolder {
			ImageView icon;
			TextView name;
		}
	}
}
