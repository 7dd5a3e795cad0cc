/*
 * Hosts the category or subcategory selector and chooses between them by a parent category id.
 * onCreate reads the parent and selected ids from saved state or the launching intent's extras,
 * then calls super.onCreate. The title, the help page and the fragment type all follow the parent
 * id. Saving delegates to the fragment's storeSelectedResult, and creation is allowed only with
 * the photo category create permission.
 */
package com.alnonor.mobile.screens.contextdata;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fohlder.mobile.R;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.tools.PermissionManager;
import com.alnonor.mobile.utils.UrlHelper;

public final class CategorySelectorActivity extends CDSelectActivity {

    private CategorySelectFragment mFragment;
	private int mParentCategoryID;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
        // Saved state takes precedence over the intent extras. Missing keys give 0, which for the
        // parent id means top-level categories.
        Bundle bundle = savedInstanceState;
        if (bundle == null && getIntent() != null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            setParentCategoryID(bundle.getInt(CategorySelectFragment.BUNDLE_KEY_PARENT_CATEGORY_ID, 0));
            setSelectedID(bundle.getInt(CategorySelectFragment.BUNDLE_KEY_SELECTED_ID, 0));
        }
        super.onCreate(bundle);
	}

    @Override
    protected String getActivityTitle() {
        return (mParentCategoryID == 0) ? DBResourceHelper.getLocaleString(R.string.select_category) : DBResourceHelper.getLocaleString(R.string.select_subcategory);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        Bundle bundle = outState;
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Written under the same key onCreate reads, so a restored activity shows the same level.
        bundle.putInt(CategorySelectFragment.BUNDLE_KEY_PARENT_CATEGORY_ID, getParentCategoryID());
        super.onSaveInstanceState(bundle);
    }

	@Override
	protected final boolean isCreateAllowed() {
		return PermissionManager.getInstance().hasPermApiPhotocategoryAccountCreate();
	}

    @Override
    protected final void doSave() {
        // Nothing is saved until getFragment has set the fragment.
        if (mFragment != null) {
            mFragment.storeSelectedResult();
        }
    }

	@Override
	protected final Fragment getFragment() {
		// The fragment is created once, and then reused. A non-zero parent id selects Subcategory,
		// which passes that id into the fragment arguments. A fragment restored with the activity is
		// the one shown, so it is kept.
		if (mFragment == null) {
			mFragment = (CategorySelectFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
		}
		if (mFragment == null) {
			CDSelectFragment.SingleSelectType selectorType = CDSelectFragment.SingleSelectType.Category;
			if (mParentCategoryID != 0) {
				selectorType = CDSelectFragment.SingleSelectType.Subcategory;
			}
			mFragment = (CategorySelectFragment) CategorySelectFragment.newInstance(selectorType, getSelectedID(), mParentCategoryID);
		}
		return mFragment;
	}

    public final int getParentCategoryID() {
        return mParentCategoryID;
    }
	
	public final void setParentCategoryID(int parentCategoryID) {
		this.mParentCategoryID = parentCategoryID;
	}

    @Override
    protected String getHelpURL() {
        UrlHelper.HelpPage page = UrlHelper.HelpPage.Category;
        // Positive parent ids open the subcategory help page.
        if (mParentCategoryID > 0) {
            page = UrlHelper.HelpPage.SubCategory;
        }
        return UrlHelper.getHelpUrl(page);
    }

}
