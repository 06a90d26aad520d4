/*
 * Polls the server for new questions and posts a notification inviting the user to answer them.
 * scheduleAlarm registers an inexact repeating alarm every fifteen minutes, first due twenty
 * minutes out. Each run checks connectivity, requests the new questions and passes the JSON to
 * showQuestionsNotification. Paid questions produce a notification with their count and total
 * price; otherwise at least two new questions are needed. Both kinds share one notification id,
 * and tapping either opens MainActivity on its default tab.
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

import org.json.JSONException;
import org.json.JSONObject;

public class NewQuestionsService extends IntentService {
    public NewQuestionsService() {
        super("NewQuestionsService");
    }

    private void fetchNewQuestions() {
        AskMeApplication app = AskMeApplication.getInstance();
        AskMeApi api = app.createNetworkHelper();
        // Success passes the response to handleResponse, and failure is only logged.
        api.getNewQuestions(this::handleResponse, NewQuestionsService::logVolleyError);
    }

    public static void scheduleAlarm(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, NewQuestionsService.class);

        // This only looks the alarm up: FLAG_NO_CREATE returns null when no PendingIntent with
        // this request code and intent exists, and null is the signal to register one. The code
        // must match the one used at registration below.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 321015258, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            Log.d("NewQuestionsService", "No alarm set yet, creating one");

            // Trigger every fifteen minutes.
            long intervalTime = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
            // The first run is 1,200,000 ms (20 minutes) from now, then about every 900,000 ms;
            // RTC does not wake a sleeping device.
            long triggerTime = System.currentTimeMillis() + 20 * DateUtils.MINUTE_IN_MILLIS;
            Log.d("NewQuestionsService", "Exact notification time is " + triggerTime);
            alarmMgr.setInexactRepeating(AlarmManager.RTC, triggerTime, intervalTime,
                    PendingIntent.getService(ctx, 321015258, intent, 0));
        } else {
            Log.d("NewQuestionsService", "Alarm already running: " + pendingIntent);
        }
    }

    private void showQuestionsNotification(JSONObject response) {
        try {
            // A missing key throws JSONException, which the catch below turns into a printed trace
            // with no notification.
            if(response.getBoolean("have_paid_questions")) {
                // The paid branch does not check the count, so one or even zero new questions
                // still produce a notification.
                int newQuestions = response.getInt("num_new_questions");
                // Shown exactly as the server sent it; for example, "12.50" becomes "Answer now to
                // earn up to $12.50".
                String potentialEarnings = response.getString("total_price");

                Intent notificationIntent = new Intent(this, MainActivity.class);
                // No action is set, so MainActivity opens on its default tab, unlike with the
                // accepted-answer notification.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_ask_me_notification_icon)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(newQuestions + " new questions waiting")
                        .setContentText("Answer now to earn up to $" + potentialEarnings)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setCategory(Notification.CATEGORY_RECOMMENDATION)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);

                Notification notification = builder.build();
                NotificationManagerCompat mgr = NotificationManagerCompat.from(this);
                // Same id as in the unpaid branch, so a new notification of either kind replaces
                // the previous one.
                mgr.notify(94234, notification);
            } else {
                int newQuestions = response.getInt("num_new_questions");
                // Don't show a notification if there aren't many questions available.
                if(newQuestions >= 2) {
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                    NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_stat_ask_me_notification_icon)
                            .setContentIntent(pendingIntent)
                            .setContentTitle(newQuestions + " new questions waiting")
                            .setContentText("Answer now to start earning")
                            .setAutoCancel(true)
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setCategory(Notification.CATEGORY_RECOMMENDATION)
                            .setVisibility(Notification.VISIBILITY_PUBLIC);

                    Notification notification = builder.build();
                    NotificationManagerCompat mgr = NotificationManagerCompat.from(this);
                    mgr.notify(94234, notification);
                } else {
                    // Zero or one unpaid question is only logged.
                    Log.d("NewQuestionsService", "Not enough new questions for a notification, only " + newQuestions);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logVolleyError(VolleyError volleyError) {
        Log.w("NewQuestionsService", volleyError);
    }

    /**
     * Passes the response on unchanged as the Volley success callback.
     */
    private void handleResponse(JSONObject response) {
        showQuestionsNotification(response);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (cm.getActiveNetworkInfo() != null) {
            isAvailable = true;
        }
        // The && short-circuits, so isConnected is reached only when an active network was found.
        return isAvailable && cm.getActiveNetworkInfo().isConnected();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("NewQuestionsService", "Received an intent: " + intent);
        // Without a connection this run makes no request, and the next alarm tries again.
        if(!isNetworkAvailable()) {
            Log.d("NewQuestionsService", "Network unavailable, cancelling notification");
            return;
        } else {
            fetchNewQuestions();
        }
    }
}
