package com.lemon.lemonhelper.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.lemon.lemonhelper.R;

/**
 * The app manager: the games with updates and the installed games to uninstall, as tabs like the
 * main screen's.
 */
public class ApkManagerActivity extends BackToolbarActivity {
    private static final int[] TITLES = {R.string.apk_manager_tab_update, R.string.apk_manager_tab_uninstall};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk_manager, getString(R.string.apk_manager_title));
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? ApkUpdateFlipperFragment.newInstance(position)
                        : ApkUninstallFlipperFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(pager);
    }
}
