package com.lemon.lemonhelper.helper;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lemon.lemonhelper.R;

/**
 * The settings: four switches kept in the default SharedPreferences under the keys ServicesUtil
 * reads (auto install, delete the APK once installed, sounds, images over mobile data).
 */
public class PreActivity extends BackToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_toolbar, getString(R.string.pre_title));
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
