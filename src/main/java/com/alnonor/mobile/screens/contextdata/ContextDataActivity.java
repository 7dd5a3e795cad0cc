/*
 * Hosts a ContextDataFragment that edits context data, either for one photo given by a "photo_id"
 * extra or for the shared ContextData record. It routes row taps from that fragment to selector
 * activities, or to an AssignToFragment user list shown inside the same container. onCreate merges
 * intent extras into the saved-state bundle, restores or creates the fragment, and passes photo_id
 * and title on as fragment arguments. The flag mIsAssignToFragment is set by launchUserSelector
 * and kept by onSaveInstanceState; it decides whether back saves and applies the context list or
 * saves the user selections. Chosen users are written to ContextData.getMyContextData() and cached
 * as ids so getSelectedUserIds can preselect them.
 */
package com.alnonor.mobile.screens.contextdata;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.PhotoCategory;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.db.sugarorm.WorkOrder;
import com.alnonor.mobile.screens.contextdata.assign_users.AssignToFragment;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.screens.dashboard.VerifiedToolbar;
import com.alnonor.mobile.ui.GoogleAnalyticsActivity;
import com.alnonor.mobile.utils.UrlHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as listener for both fragments: ContextDataFragment reports row taps and apply requests,
 * and AssignToFragment reports selections and asks for preselected ids.
 */
public class ContextDataActivity extends GoogleAnalyticsActivity implements ContextDataFragment.OnContextListListener, AssignToFragment.OnUsersSelectedListener {

    /**
     * Used both when adding the user list and when finding it again after the activity is
     * recreated.
     */
    private static final String ASSIGN_TO_FRAGMENT_TAG = "ASSIGN_TO_FRAGMENT_TAG";
    // FRAGMENT RESTORATION
    public static final String CONTEXT_DATA_FRAGMENT = "context_data_fragment";
    public static final String IS_ASSIGN_TO_FRAGMENT = "IS_ASSIGN_TO_FRAGMENT";

    //##############################################################################################
    // MEMBERS
    //##############################################################################################
    ContextDataFragment mContextDataFragment;
    private AssignToFragment mAssignToFragment;
    /**
     * Stays null until onUsersSelected stores a list; from then on getSelectedUserIds returns this
     * list instead of reading ContextData.
     */
    private List<Integer> mUnsavedAssignToPreselections = null;
    /**
     * True while the user list is on screen; onBackPressed branches on it and clears it when
     * leaving that list.
     */
    private boolean mIsAssignToFragment = false;
    /**
     * Zero means no particular photo. In that case the shared context data is edited, the options
     * menu is inflated, and onApplyContextList saves ContextData.
     */
    private long mPhotoId;
    private VerifiedToolbar mToolbar;
    private TextView mTitleView;
    private CharSequence mTitle;
    private Activity mActivity;

    //##############################################################################################
    // SETUP / TEARDOWN
    //##############################################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        // An empty bundle lets the containsKey and getString calls below run unchanged on a fresh
        // launch. putAll then overwrites saved keys with intent extras of the same name, so for
        // example the intent's photo_id wins over a saved one.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        if (getIntent()!=null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && !extras.isEmpty()) {
                savedInstanceState.putAll(getIntent().getExtras());
            }
        }

        // RESTORE FRAGMENT IF IT EXISTS
        if (savedInstanceState.containsKey(CONTEXT_DATA_FRAGMENT)) {
            // Returns the instance that super.onCreate already restored into the fragment manager,
            // so the same object keeps its state.
            mContextDataFragment = (ContextDataFragment) getSupportFragmentManager().getFragment(savedInstanceState, CONTEXT_DATA_FRAGMENT);
        }

        if(savedInstanceState.containsKey(IS_ASSIGN_TO_FRAGMENT)){
            mIsAssignToFragment = savedInstanceState.getBoolean(IS_ASSIGN_TO_FRAGMENT);
        }
        // A user list restored with the activity still saves its selections on back.
        mAssignToFragment = (AssignToFragment) getSupportFragmentManager().findFragmentByTag(ASSIGN_TO_FRAGMENT_TAG);

        // A restored fragment is kept. Otherwise a fresh instance comes from getFragment(), which
        // subclasses can override to supply their own fragment type.
        boolean restored = mContextDataFragment != null;
        if (!restored) {
            mContextDataFragment = getFragment();
        }

        String title = savedInstanceState.getString("title");
        // A missing key reads as 0, the "no photo" value.
        mPhotoId = savedInstanceState.getLong("photo_id", 0);
        Bundle bundle = new Bundle();
        // photo_id and title are only passed when set, so the fragment sees a missing key rather
        // than 0 or null.
        if (mPhotoId != 0) {
            bundle.putLong("photo_id", mPhotoId);
        }
        if(title != null){
            bundle.putString("title", title);
        }

        // Only a new fragment gets arguments and is added; a restored one is already in the
        // fragment manager, and adding it again would attach it a second time.
        if (!restored) {
            mContextDataFragment.setArguments(bundle);

            addFragment(mContextDataFragment, null);
        }
        setContentView(R.layout.activity_context_data);
        showHomeAsUp();

        //=====================================================================
        // Setup Toolbar
        //=====================================================================
        mToolbar = (VerifiedToolbar) findViewById(R.id.verified_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // The title is shown in the custom toolbar_title view instead of the action bar's own
            // title.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        mToolbar.setNavigationIcon(R.drawable.ic_gen_carat);
        // Routes the toolbar arrow through onBackPressed, so it takes the same save path as the
        // system back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });


        // The activity label is the default; a "title" extra or saved value replaces it.
        mTitle = getTitle();
        if(title != null){
            mTitle = title;
        }
        mTitleView = (TextView) findViewById(R.id.toolbar_title);
        mTitleView.setText(mTitle);

        ImageButton contextButton = (ImageButton) findViewById(R.id.context_button);
        // INVISIBLE hides the button but keeps its space in the toolbar layout, unlike GONE.
        contextButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Factory hook, called only when no fragment was restored; the instance it returns gets the
     * photo_id and title arguments.
     */
    protected ContextDataFragment getFragment() {
        return new ContextDataFragment();
    }


    @Override
    public void onBackPressed() {

        // On the context list, back first stores the current data through savePhotoDataPrefs and
        // then calls applyContextList. On the user list it saves the selections and clears the
        // flag before super pops the back stack entry that addFragmentToBackstack created, which
        // brings the context list back.
        if(!mIsAssignToFragment){
            if (mContextDataFragment != null) {
                mContextDataFragment.savePhotoDataPrefs(mContextDataFragment.getContextData());
                mContextDataFragment.applyContextList();
            }
        }else{
            if(mAssignToFragment != null){
                mAssignToFragment.saveSelections();
            }
            mIsAssignToFragment = false;
        }

        super.onBackPressed();
    }

    //##############################################################################################
    // USER INPUT
    //##############################################################################################
    @Override
    public void onContextRowSelected(ContextDataFragment contextListFragment, int rowId) {
        // Selector rows build an Intent that is started at the end. The assign-users row swaps
        // fragments and returns at once. Unknown ids leave i null, so nothing starts.
        Intent i = null;
        switch(rowId){
            case R.id.context_data_assign_users_row:
                launchUserSelector();
                return;
            case R.id.context_data_category_row:
                i = launchCategorySelector(contextListFragment);
                break;
            case R.id.context_data_notes_row:
                i = launchNotesSelector();
                break;
            case R.id.context_data_photo_set_row:
                i = launchAlbumSelector();
                break;
            case R.id.context_data_subcategory_row:
                i = launchSubcatSelector(contextListFragment);
                break;
            case R.id.context_data_tags_row:
                i = launchTagSelector(contextListFragment);
                break;
            default:
                break;
        }

        if (i != null) {
            startActivity(i);
        }
    }

    private Intent launchNotesSelector() {
        Intent intent = new Intent(this, TextInputActivity.class);
        // Prefills the text screen with the notes the fragment currently shows.
        intent.putExtra("intent_text", mContextDataFragment.getComments());
        intent.putExtra("intent_title", DBResourceHelper.getLocaleString(R.string.add_notes));
        return intent;
    }

    private void launchUserSelector() {
        // replace plus a back stack entry means back removes the list and restores the context
        // list.
        mAssignToFragment = new AssignToFragment();
        addFragmentToBackstack(mAssignToFragment, ASSIGN_TO_FRAGMENT_TAG);
        mIsAssignToFragment = true;
    }

    private Intent launchTagSelector(ContextDataFragment contextListFragment) {
        Intent intent = new Intent(this, TagSelectorActivity.class);
        // The selector receives the current tag ids as a single comma-separated string.
        intent.putExtra("bundle_key_selected_ids", contextListFragment.getCSVTagIDs());
        return intent;
    }

    private Intent launchSubcatSelector(ContextDataFragment contextListFragment) {
        int parent_category_id = 0;
        PhotoCategory category = contextListFragment.getCategory();
        PhotoCategory subcategory = contextListFragment.getSubcategory();
        // Example: a subcategory with id 12 and a category with id 5 give selected 12 and parent
        // 5. With no category but a subcategory whose parent is 5, the parent is still 5. With
        // neither, both values are 0.
        int selected_id = (subcategory == null) ? 0 : subcategory.photo_category_id;
        if (category != null) {
            parent_category_id = category.photo_category_id;
        } else if (subcategory != null) {
            parent_category_id = subcategory.parent_category_id;
        }

        Intent intent = new Intent(this, CategorySelectorActivity.class);
        intent.putExtra("bundle_key_selected_id", selected_id);
        intent.putExtra("bundle_key_parent_category_id", parent_category_id);
        return intent;
    }

    private Intent launchCategorySelector(ContextDataFragment contextListFragment) {
        int selected_id = 0;
        Intent intent = new Intent(this, CategorySelectorActivity.class);

        PhotoCategory category = contextListFragment.getCategory();

        selected_id = (category == null) ? 0 : category.photo_category_id; //If category != null, get its id, else default to 0

        intent.putExtra("bundle_key_selected_id", selected_id);
        return intent;
    }

    private Intent launchAlbumSelector() {
        // The selected id is only put in the intent when a photo set exists; otherwise the key is
        // absent.
        WorkOrder photoSet = mContextDataFragment.getPhotoSet();
        Intent intent = new Intent(this, AlbumSelectorActivity.class);
        if (photoSet != null) {
            intent.putExtra("bundle_key_selected_id", photoSet.workorder_id);
        }
        return intent;
    }

    @Override
    public void onApplyContextList() {
        if (mPhotoId == 0) {
            // No photo id given: save the shared context data
            ContextData.getMyContextData().save();
        }
        // The result carries no data Intent; callers only learn that the list was applied.
        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    public void onUsersSelected(List<User> selectedUsers) {
        // A null list is ignored, so earlier assignments and preselections remain.
        if (selectedUsers != null) {
            saveUserArray(selectedUsers);
        }
    }

    @Override
    public List<Integer> getSelectedUserIds() {
        List<Integer> userIds;

        // Once users were chosen, this same list object is returned. Otherwise ids are built from
        // the assigned users, giving an empty list when there is no context data or no assigned
        // users.
        if (mUnsavedAssignToPreselections != null) {
            userIds = mUnsavedAssignToPreselections;
        } else {
            ContextData contextData = ContextData.getMyContextData();
            userIds = new ArrayList<>();
            if(contextData != null && contextData.getAssignedUsers() != null) {
                for (User user : contextData.getAssignedUsers()) {
                    userIds.add(user.user_id);
                }
            }
        }
        return userIds;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancel is handled. Request code 1 is the notes screen: the
        // returned text is stored on ContextData, and the notes row then shows the stored value.
        if (resultCode != RESULT_CANCELED) {
            ContextData contextData = ContextData.getMyContextData();
            switch (requestCode) {
                // ASSIGN NOTES
                case 1:
                    contextData.setAdditionalComments(data.getStringExtra("intent_text"));
                    ContextDataRow row = mContextDataFragment.getRowForId(R.id.context_data_notes_row);
                    row.replaceInstructionalText(contextData.getAdditionalComments());
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is only inflated for shared context data; a per-photo screen returns true with
        // an empty menu.
        if (mPhotoId == 0) {
            getMenuInflater().inflate(R.menu.context_data, menu);

            // Methods for setting a language specific text to the menu options.
            for(int i=0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Each item gets its title from DBResourceHelper.getLocaleString and is then
                // colored white.
                switch (item.getItemId()) {
                    case R.id.action_help:
                        item.setTitle(DBResourceHelper.getLocaleString(R.string.help));
                        setMenuItemTextColor(item, ContextCompat.getColor(getApplicationContext(), R.color.white));
                        break;
                    case R.id.action_reset:
                        item.setTitle(DBResourceHelper.getLocaleString(R.string.reset));
                        setMenuItemTextColor(item, ContextCompat.getColor(getApplicationContext(), R.color.white));
                        break;
                }
            }
    }
        return true;
    }

    private void setMenuItemTextColor(MenuItem item, int text_color){
        SpannableString wordtoSpan = new SpannableString(item.getTitle());
        // The span covers the whole title, from index 0 to its length.
        wordtoSpan.setSpan(new ForegroundColorSpan(text_color), 0, item.getTitle().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        item.setTitle(wordtoSpan);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        // Calls MenuBuilder's non-public setOptionalIconsVisible(true) through reflection so
        // overflow items show their icons. The class is matched by simple name. A missing method
        // is silently skipped; any other failure is rethrown as a RuntimeException.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean accepted = false;
        int id = item.getItemId();
        // The home button takes the same save path as back.
        if (id == android.R.id.home) {
            onBackPressed();
            accepted = true;
        } else if(id==R.id.action_reset) {
            // The second button confirms and delegates the reset to the fragment; the first button
            // only closes the dialog.
            CustomDialog dialog = CustomDialog.newInstance("red_dialog", DBResourceHelper.getLocaleString(R.string.reset_context_data), DBResourceHelper.getLocaleString(R.string.confirm_reset_context_data), null, DBResourceHelper.getLocaleString(R.string.cancel), DBResourceHelper.getLocaleString(R.string.confirm));
            dialog.setAllOnClickListener(new CustomDialog.DialogListener() {
                @Override
                public void onFirstBtnClicked(CustomDialog customDialog) {
                    // Cancel
                    customDialog.dismiss();
                }

                @Override
                public void onSecondBtnClicked(CustomDialog customDialog) {
                    // Confirm
                    mContextDataFragment.reset();
                    customDialog.dismiss();
                }
            });
            dialog.show(getSupportFragmentManager(), "RESET_TAGS");
            accepted = true;
        }
        else if(id == R.id.action_help){
            // Opens the help page in a browser. A failure is only logged with the item's resource
            // name, and since accepted stays false the item is then passed to super.
            try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.getHelpUrl(UrlHelper.HelpPage.ContextData)));
                    startActivity(browserIntent);
            }catch (Exception e){
                Log.e("ContextDataActivity", String.format("onOptionsItemSelected (%1$s)", getResources().getResourceEntryName(id)), e);
            }
        }
        // Items not handled above fall through to the base class, whose result is returned.
        if(!accepted) {
            accepted = super.onOptionsItemSelected(item);
        }

        return accepted;
    }

    //##############################################################################################
    // FRAGMENT MANAGEMENT
    //##############################################################################################
    private void popFragmentWithTag(String tag) {
        // Nothing happens when no fragment has the tag. Otherwise the fragment is removed in its
        // own transaction and the top back stack entry is also popped.
        FragmentManager fm = getSupportFragmentManager();

        Fragment frag = fm.findFragmentByTag(tag);
        if (frag != null) {
            FragmentTransaction transaction = fm.beginTransaction();

            transaction.remove(frag);

            transaction.commit();
            fm.popBackStack();
        }
    }


    private void addFragmentToBackstack(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        transaction.replace(R.id.container, fragment, tag);
        // The entry has no name; a single back press pops it.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void addFragment(Fragment fragment, String tag) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Added without a back stack entry, so this fragment is the base that back cannot remove.
        transaction.add(R.id.container, fragment, tag);

        transaction.commit();
    }

    //======================
    // Utils
    //======================
    void saveUserArray(final List<User> selectedUsers) {
        // Done at once, before the context list comes back to show these users. The preselection
        // list is replaced with a new empty list before it is filled.
        new Runnable() {
            @Override
            public void run() {
                ArrayList<User> users = new ArrayList<>();
                mUnsavedAssignToPreselections = new ArrayList<>();
                for (User userRecord : selectedUsers) {
                    users.add(userRecord);
                    mUnsavedAssignToPreselections.add(userRecord.user_id);
                }
                // Assigned users are set on ContextData here, but this method itself calls no
                // save; onApplyContextList saves the shared record when mPhotoId is 0.
                ContextData contextData = ContextData.getMyContextData();
                contextData.setAssignedUsers(users);
            }
        }.run();
    }

    //##############################################################################################
    // SAVE STATE
    //##############################################################################################
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The base class saves the fragment manager state first, and putFragment below then refers
        // to that state.
        super.onSaveInstanceState(outState);

        // FRAGMENT SAVE STATE (Save the fragments in their current state)
        FragmentManager fm = getSupportFragmentManager();
        if(outState != null) {
            if (mContextDataFragment != null) {
                try {
                    // Any exception from putFragment is ignored. The bundle then lacks the key,
                    // and onCreate creates a fresh fragment instead of restoring one.
                    fm.putFragment(outState, CONTEXT_DATA_FRAGMENT, mContextDataFragment);
                }catch(Exception ignored){}
            }
            outState.putBoolean(IS_ASSIGN_TO_FRAGMENT, mIsAssignToFragment);
            // Only a positive photo id is stored; otherwise onCreate reads the default 0.
            if (mPhotoId > 0) {
                outState.putLong("photo_id", mPhotoId);
            }
        }
    }
}
