/*
 * Robolectric tests of the two background services. run() invokes NewQuestionsService or
 * AcceptedAnswersService directly, waits until the app's Volley queue finishes one more request,
 * and returns every notification posted so far. Questions, users and accepted answers are first
 * created on a fresh AskMeServer through its admin routes.
 */
package com.daldeza.askme;

import static com.daldeza.askme.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.support.v4.app.NotificationManagerCompat;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import server.AskMeServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AskMeServer server;
    /**
     * Counts the requests the app's Volley queue has finished, whether they succeeded or failed;
     * run() compares it before and after.
     */
    private int finished;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        AskMeApplication.getInstance().getVolleyQueue().addRequestFinishedListener(r -> finished++);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static int addQuestion(String currency, int price) throws Exception {
        // Adds a question with a 60 s lifetime through the admin route and returns its id.
        return call("admin/questions", "{\"subject\":\"x\",\"currency\":\"" + currency + "\",\"price\":" + price
                + ",\"time_left_seconds\":60}", null).getInt("id");
    }

    // Runs the service as its alarm would and waits for its request to finish.
    private List<Notification> run(boolean newQuestions) throws Exception {
        int before = finished;
        if (newQuestions) {
            var intent = new Intent(app, NewQuestionsService.class);
            // Calls onHandleIntent on the test thread, without the service's worker, so its work
            // starts at once.
            Robolectric.buildService(NewQuestionsService.class, intent).create().get().onHandleIntent(intent);
        } else {
            var intent = new Intent(app, AcceptedAnswersService.class);
            Robolectric.buildService(AcceptedAnswersService.class, intent).create().get().onHandleIntent(intent);
        }
        // If the service sends no request, this wait fails once idleUntil's limit is reached.
        idleUntil(() -> finished > before);
        // Returns all notifications currently posted, not only those from this run.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void assertShows(Notification notification, String title, String text) {
        assertEquals(title, shadowOf(notification).getContentTitle());
        assertEquals(text, shadowOf(notification).getContentText());
    }

    @Test
    public void newQuestionsNotification() throws Exception {
        addQuestion("USD", 5);
        addQuestion("POINTS", 10);
        var shown = run(true);
        // While signed out, both added questions, one USD and one POINTS, are counted in a single
        // notification.
        assertEquals(1, shown.size());
        assertShows(shown.get(0), "2 new questions waiting", "Answer now to start earning");
    }

    @Test
    public void singleQuestionNotifiesOnlyWhenPaid() throws Exception {
        signIn("ann");
        call("admin/users/ann/test_status", "{\"test_status\":\"passed\"}", null);
        addQuestion("POINTS", 10);
        // Signed in with a passed test, a lone POINTS question posts nothing; the USD question
        // then counts as 1, and the earlier question is not counted again.
        assertTrue(run(true).isEmpty());
        addQuestion("USD", 7);
        assertShows(run(true).get(0), "1 new questions waiting", "Answer now to earn up to $7.00");
    }

    @Test
    public void acceptedAnswerNotification() throws Exception {
        var token = signIn("ann");
        var answer = call("questions/" + addQuestion("USD", 15) + "/answers", "{\"image\":\"AA==\"}", token);
        call("admin/answers/" + answer.getInt("answer_id") + "/accept", "{}", null);
        var shown = run(false);
        assertShows(shown.get(0), "Your answer has been accepted", "You just earned $15.00!");
        assertEquals("15.00", AskMeApplication.getInstance().getProfilePrefs()
                .getString(app.getString(R.string.balance_prefs_key), null));
        // The notification's content intent opens MainActivity on the profile tab.
        var opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class, shadowOf(opens).getIntentClass());
        assertEquals(MainActivity.ACTION_SHOW_PROFILE, opens.getAction());

        NotificationManagerCompat.from(app).cancelAll();
        // After cancelling, a second run with the same accepted answer posts nothing, so an answer
        // is announced only once.
        assertTrue(run(false).isEmpty());
    }
}
