/*
 * Main tabbed screen. onCreate builds the ViewPager and tabs and schedules both background polling
 * alarms. When first launched with ACTION_SHOW_PROFILE, as from the accepted-answer notification,
 * it opens on the profile tab. The withdraw button reads the stored balance and starts
 * WithdrawBalanceActivity only at $15 or more, otherwise it shows an error dialog. The sign-up
 * button opens SignUpActivity.
 */
package com.daldeza.askme;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import java.math.BigDecimal;

public class MainActivity extends FragmentActivity {
    private void showTabs(Intent intent) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabsPagerAdapter(this, getSupportFragmentManager()));

        viewPager.addOnPageChangeListener(new TabPageChangeListener(this));

        if(intent != null) {
            String action = intent.getAction();
            if (MainActivity.ACTION_SHOW_PROFILE.equals(action)) {
                // Jump directly to Profile tab; called from AcceptedAnswersService.
                viewPager.setCurrentItem(1);
            }
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Its signature matches DialogInterface.OnClickListener, so a method reference to it serves as
     * the dialog's button handler.
     */
    static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set up the ViewPager and its tabs.
        if(savedInstanceState == null) {
            showTabs(getIntent());
        } else {
            // On recreation the launching intent is not applied again, so the pager is not forced
            // back to the profile tab.
            showTabs(null);
        }

        // Calling these on every creation does not stack alarms, because each scheduleAlarm
        // returns early when its PendingIntent already exists.
        NewQuestionsService.scheduleAlarm(this);
        AcceptedAnswersService.scheduleAlarm(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onSignUpButtonPressed(View v) {
        Intent intent = new Intent(this, SignUpActivity.class);
        // NO_HISTORY keeps SignUpActivity off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    public void onWithdrawBalanceButtonPressed(View v) {
        ProfilePreferences prefs = AskMeApplication.getInstance().getProfilePrefs();

        // With no account signed in there are no preferences, and no balance.
        BigDecimal balanceBig = new BigDecimal(prefs == null ? "0.00" : prefs.getString(
                getString(R.string.balance_prefs_key), "0.00"));
        BigDecimal minBalance = new BigDecimal("15");
        // Example: a stored "14.99" shows the dialog, while "15.00" compares equal and proceeds.
        // The balance is passed on in its string form.
        if (balanceBig.compareTo(minBalance) >= 0) {
            Intent intent = new Intent(this, WithdrawBalanceActivity.class);
            intent.putExtra("com.daldeza.askme.CURRENT_BALANCE",
                    balanceBig.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } else {
            // Show an error message and don't start the activity.
            android.support.v7.app.AlertDialog dialog =
                    new android.support.v7.app.AlertDialog.Builder(v.getContext()).create();
            dialog.setTitle("Insufficient Balance");
            dialog.setMessage("You need a minimum balance of $15 before we can process your withdrawal.");
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    MainActivity::dismissDialog);
            dialog.show();
        }
    }

    // Used to jump directly to Profile tab.
    public static final String ACTION_SHOW_PROFILE = "daldeza.askme.activity.MainActivity.ACTION_SHOW_PROFILE";
}
