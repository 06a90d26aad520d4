/*
 * Robolectric checks of how MainActivity starts: its tabs, the page the pager opens on, the alarms
 * it schedules, and the profile page that ACTION_SHOW_PROFILE selects.
 */
package com.daldeza.askme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithQuestionsAndProfileTabs() {
        // The application's static instance is the one Robolectric created, so getInstance is
        // ready in tests.
        assertSame(RuntimeEnvironment.getApplication(), AskMeApplication.getInstance());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Questions", tabs.getTabAt(0).getText());
        assertEquals("Profile", tabs.getTabAt(1).getText());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());

        // The new-questions and accepted-answers alarms.
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void showProfileActionOpensProfileTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(MainActivity.ACTION_SHOW_PROFILE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Index 1 is the Profile tab, following the tab order the first test checks.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
