package com.alnonor.mobile.preferences;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.tools.CacheManager;

/**
 * The settings screen: one switch per setting. The switches are built in code and read and write
 * the logged-in user's preference file (CacheManager), where the rest of the app reads them. Every
 * setting is on until the user turns it off.
 */
public class PrefsFragment extends Fragment {

    public PrefsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        ScrollView scrollView = new ScrollView(context);
        LinearLayout preferenceList = new LinearLayout(context);
        preferenceList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(preferenceList, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addSwitch(preferenceList, R.string.pref_key_wifi_enabled, R.string.pref_title_wifi_enabled);
        addSwitch(preferenceList, R.string.pref_key_gps_switch, R.string.pref_title_gps_switch);
        addSwitch(preferenceList, R.string.pref_key_compass_enabled, R.string.pref_title_compass_enabled);
        addSwitch(preferenceList, R.string.pref_key_load_cdata_first, R.string.pref_title_load_cdata_first);

        return scrollView;
    }

    /**
     * The row's view is made once, so its switch keeps showing what the user set. The switch
     * itself writes the new value (VerifiedSwitchPreference).
     */
    private void addSwitch(LinearLayout preferenceList, int keyId, int titleId) {
        String key = getString(keyId);

        VerifiedSwitchPreference preference = new VerifiedSwitchPreference(getActivity());
        preference.setKey(key);
        preference.setTitle(DBResourceHelper.getLocaleString(titleId));
        preference.setChecked(CacheManager.getInstance(getActivity()).getPrefByName(key, true));

        preferenceList.addView(preference.getView(null, preferenceList));
    }
}
