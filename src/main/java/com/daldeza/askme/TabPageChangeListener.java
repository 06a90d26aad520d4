/*
 * Sends an analytics event naming the newly selected tab by its title string.
 */
package com.daldeza.askme;

import android.support.v4.view.ViewPager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs which tab the user turns to.
 */
class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final MainActivity activity;

    TabPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        Map<String, String> eventArgs = new HashMap<>();
        // Any position other than 0 is logged as Profile, matching TabsPagerAdapter's two pages.
        eventArgs.put("tab", activity.getString(position == 0 ? R.string.tab_questions : R.string.tab_profile));
        FlurryAgent.logEvent("TabSelected", eventArgs);
    }
}
