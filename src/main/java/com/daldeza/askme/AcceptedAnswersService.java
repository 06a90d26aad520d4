/*
 * Polls the server for the user's bank balance and posts a notification when it has gone up.
 * scheduleAlarm registers an hourly, inexact repeating alarm that starts this service.
 * onHandleIntent checks connectivity and then requests the bank status, and the success callback
 * updateBalance compares the returned balance with the one kept in the profile preferences. Only a
 * rise is stored and reported, as a notification showing the difference that opens MainActivity on
 * its profile tab. MainActivity reads the same stored balance under the balance preference key to
 * decide whether a withdrawal is allowed.
 */
package com.daldeza.askme;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.VolleyError;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptedAnswersService extends IntentService {
    public AcceptedAnswersService() {
        super("AcceptedAnswersService");
    }

    private void fetchAcceptedAnswers() {
        AskMeApplication app = AskMeApplication.getInstance();
        AskMeApi api = app.createNetworkHelper();
        // Success passes the response JSON to updateBalance and failure goes to logVolleyError;
        // this method does no parsing of its own.
        api.getBankStatus(this, this::updateBalance, AcceptedAnswersService::logVolleyError);
    }

    public static void scheduleAlarm(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, AcceptedAnswersService.class);

        // With FLAG_NO_CREATE, getService returns null instead of creating a PendingIntent when
        // none matches, so this only looks up an alarm registered earlier. The request code and
        // intent must stay identical to those passed at registration below, or the lookup never
        // finds the alarm and it is registered again on every call.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 549251853, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            Log.d("AcceptedAnswersService", "No alarm set yet, creating one");

            // Trigger once per hour.
            long intervalTime = AlarmManager.INTERVAL_HOUR;
            // The first run is half an hour away, 1,800,000 ms after the current time, and later
            // runs come about hourly. RTC uses wall-clock time and does not wake a sleeping
            // device, and inexact repeating lets the system shift each delivery.
            long triggerTime = System.currentTimeMillis() + 30 * DateUtils.MINUTE_IN_MILLIS;
            Log.d("AcceptedAnswersService", "Exact notification timestamp is " + triggerTime);
            alarmMgr.setInexactRepeating(AlarmManager.RTC, triggerTime, intervalTime,
                    PendingIntent.getService(ctx, 549251853, intent, 0));
        } else {
            Log.d("AcceptedAnswersService", "Alarm already running: " + pendingIntent);
        }
    }

    private void showAcceptedNotification(BigDecimal balanceIncrease) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(MainActivity.ACTION_SHOW_PROFILE);
        // The action set above makes MainActivity select the profile tab instead of its default
        // page.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_ask_me_notification_icon)
                .setContentIntent(pendingIntent)
                .setContentTitle("Your answer has been accepted")
                .setContentText("You just earned $" + balanceIncrease + "!")
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        Notification notification = builder.build();
        NotificationManagerCompat mgr = NotificationManagerCompat.from(this);
        // Because the id is fixed, a newer accepted-answer notification replaces one that is still
        // showing instead of adding another.
        mgr.notify(17463, notification);
        Log.d("AcceptedAnswersService", "Successfully performed notification");
    }

    private void updateBalance(JSONObject response) {
        try {
            BigDecimal newBalance = new BigDecimal(response.getString("balance"));
            Log.d("AcceptedAnswersService", "New balance is " + newBalance);
            ProfilePreferences prefs = AskMeApplication.getInstance().getProfilePrefs();
            if(prefs != null) {
                // With no stored balance the default "0" is used, so the first fetch of a positive
                // balance reports the whole balance as earnings.
                String oldBalanceString = prefs.getString(getString(R.string.balance_prefs_key), "0");
                BigDecimal oldBalance = new BigDecimal(oldBalanceString);
                Log.d("AcceptedAnswersService", "Existing balance is " + oldBalance);
                // Only an increase is stored and reported; an equal or lower balance changes
                // nothing. compareTo ignores scale, so "10" and "10.00" count as equal. Example: a
                // stored 10.00 and a server value of 12.50 store "12.50" and post a notification
                // for 2.50.
                if (newBalance.compareTo(oldBalance) > 0) {
                    String newBalanceStr = newBalance.toString();
                    prefs.putString(getString(R.string.balance_prefs_key), newBalanceStr);
                    showAcceptedNotification(newBalance.subtract(oldBalance));
                }
            } else {
                Log.e("AcceptedAnswersService", "Error: No profile preferences found; do you have an account?");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static void logVolleyError(VolleyError volleyError) {
        Log.w("AcceptedAnswersService", volleyError);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (cm.getActiveNetworkInfo() != null) {
            isAvailable = true;
        }
        // The && short-circuits, so isConnected is reached only when the first lookup found an
        // active network.
        return isAvailable && cm.getActiveNetworkInfo().isConnected();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("AcceptedAnswersService", "Received an intent: " + intent);
        // Without a connection this run ends with no request, and the next alarm is the retry.
        if (!isNetworkAvailable()) {
            Log.d("AcceptedAnswersService", "Network unavailable, cancelling notification");
            return;
        } else {
            fetchAcceptedAnswers();
        }
    }
}
