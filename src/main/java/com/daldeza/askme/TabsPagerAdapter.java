/*
 * Supplies MainActivity's pager with its fragments and tab titles. FragmentPagerAdapter calls
 * getItem only when it holds no fragment for a position yet and keeps the ones it creates, so each
 * tab's fragment is normally built once.
 */
package com.daldeza.askme;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The two tabs of MainActivity: Questions (0) and Profile (1).
 */
class TabsPagerAdapter extends FragmentPagerAdapter {
    private final Context context;

    TabsPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions follow getCount: 0 is Questions, and everything else is Profile.
        return position == 0 ? new QuestionsFragment() : new ProfileFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.tab_questions : R.string.tab_profile);
    }
}
