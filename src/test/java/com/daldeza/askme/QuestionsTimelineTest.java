/*
 * Robolectric tests of the questions list in MainActivity, against a fresh AskMeServer whose
 * timeline the tests read as questions 9 down to 1. start() opens the activity and waits for the
 * first cards. ids() lists the adapter's question ids in order, and text() reads a field on one
 * card. idle() moves the main looper clock so delayed work, such as tooltips and the periodic
 * refresh, runs.
 */
package com.daldeza.askme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.realm.Realm;

import it.sephiroth.android.library.tooltip.TooltipManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AskMeServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTimelineTest {
    private AskMeServer server;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // Polls until the adapter has a card, then moves the clock 100 ms so work posted just
        // after loading also runs before the assertions.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        idle(100);
    }

    private static void idle(long ms) {
        // idleFor runs every task due within the span, including delayed posts, and advances the
        // looper clock without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String ids() {
        return ((QuestionsAdapter) list.getAdapter()).questions.stream()
                .map(q -> q.questionId).collect(Collectors.toList()).toString();
    }

    // The text of a view on the card at position, null when not visible.
    private String text(int position, int id) {
        // findViewHolderForAdapterPosition gives null for a card that is not laid out, and this
        // line then throws; the null result covers only a view that is laid out but not VISIBLE.
        TextView v = (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void signedOutFirstPageLeavesOutAnsweredAndHiddenAndLocksUsd() throws Exception {
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication());
        realm.beginTransaction();
        PersistedAnswer answer = new PersistedAnswer();
        answer.setQuestionId(7);
        realm.copyToRealmOrUpdate(answer);
        PersistedHiddenQuestion hidden = new PersistedHiddenQuestion();
        hidden.setQuestionId(6);
        realm.copyToRealmOrUpdate(hidden);
        // Question 7 is stored as answered and 6 as hidden before the activity starts, so neither
        // card may appear.
        realm.commitTransaction();

        start();
        assertEquals("[9, 8, 5, 4, 3, 2, 1]", ids());
        assertEquals("physics", text(0, R.id.question_subject));
        // Either 10h 0m or 9h 59m is accepted, as seconds pass between the question's creation and
        // this render.
        assertTrue(text(0, R.id.question_timeleft).matches("(10h 0|9h 59)m left"));
        assertEquals("$5 (USD)", text(0, R.id.question_price));
        // Signed out, the $5 USD card shows locked, while the 10-point card below it has its lock
        // view hidden.
        assertEquals("locked", text(0, R.id.question_locked));
        assertEquals("10 points", text(1, R.id.question_price));
        assertNull(text(1, R.id.question_locked));
    }

    @Test
    public void signedInUsesTokenShowsPointsThenTestStatus() throws Exception {
        TestSupport.signIn("ann");
        TestSupport.call("admin/users/ann/test_status", "{\"test_status\":\"passed\"}", null);
        AskMeApplication.getInstance().getAccountStore().insertAnswer(300, "POINTS");

        start();
        TextView points = (TextView) activity.findViewById(R.id.points_earned_text);
        assertTrue(points.getText().toString().startsWith("300 points total"));
        assertNull(text(0, R.id.question_locked));
        idle(1000);
        // About a second later, the header switches to the unlocked message for the passed test
        // status.
        TestSupport.idleUntil(() -> points.getText().toString().equals("All questions are now unlocked"));
        String[] cases = {"not_taken", "Thank you! Paid", "failed", "Sorry, your", "other", "An unknown error"};
        // cases holds pairs of a status and the expected text prefix, so i steps by 2: not_taken
        // gives Thank you! Paid, and an unknown status such as other gives An unknown error.
        for (int i = 0; i < cases.length; i += 2) {
            ((QuestionsFragment) activity.getSupportFragmentManager().getFragments().get(0))
                    .showTestStatus(new JSONObject().put("test_status", cases[i]));
            assertTrue(points.getText().toString().startsWith(cases[i + 1]));
        }
    }

    @Test
    public void networkFailureShowsToast() throws Exception {
        // Stopping the server first makes the list request fail, and the app reports that in a
        // toast.
        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network error, please check your connection and refresh.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void periodicRefreshReplacesListWithCurrentFirstPage() throws Exception {
        start();
        TestSupport.call("admin/questions",
                "{\"subject\":\"Art\",\"currency\":\"USD\",\"price\":4,\"time_left_seconds\":9000}", null);
        // Two minutes of looper time let the periodic refresh run; it replaces the list, so the
        // list holds the refreshed page with the new question 10 first, not the old cards plus 10.
        idle(120_000);
        TestSupport.idleUntil(() -> ids().startsWith("[10"));
        assertEquals("[10, 9, 8, 7, 6, 5, 4, 2]", ids());
    }

    @Test
    public void scrollingToEndAppendsNextPage() throws Exception {
        start();
        // Scrolling 10,000 px reaches the end of the list, which loads the next page and appends
        // question 1.
        list.scrollBy(0, 10_000);
        TestSupport.idleUntil(() -> ids().endsWith("1]"));
        assertEquals("[9, 8, 7, 6, 5, 4, 3, 2, 1]", ids());
    }

    @Test
    public void tooltipsShowInTurnAndAreRemembered() throws Exception {
        // Tooltips queued by earlier tests stay in the stand-in's singleton.
        Field active = TooltipManager.class.getDeclaredField("active");
        // active is a private field, read by reflection so the manager's map of shown tooltips can
        // be emptied.
        active.setAccessible(true);
        ((Map<?, ?>) active.get(TooltipManager.getInstance())).clear();
        start();
        // Each round waits 1.5 s for tooltip id: while 1 shows, 2 is not yet shown, and while 2
        // shows, 1 is already gone.
        for (int id = 1; id <= 2; id++) {
            idle(1500);
            assertNull(TooltipManager.getInstance().get(3 - id));
            View tooltip = TooltipManager.getInstance().get(id);
            assertEquals(activity.getString(id == 1 ? R.string.tooltip_1 : R.string.tooltip_2),
                    ((TextView) tooltip.findViewById(android.R.id.text1)).getText().toString());
            // An ACTION_OUTSIDE touch dismisses the tooltip, and tooltip_seen_ plus the id is then
            // true in the default preferences.
            tooltip.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
            assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tooltip_seen_" + id, false));
        }
    }

    @Test
    public void tappingLockedCardExplainsAndUnlockedCardOpensDetail() throws Exception {
        start();
        // Signed out, the first card is the locked USD one, so tapping it opens the More Points
        // Needed dialog.
        list.getChildAt(0).performClick();
        assertEquals("More Points Needed",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        // The second card is unlocked and opens the detail screen with question 8 as its
        // QUESTION_DATA extra.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(8, ((PendingQuestion) started.getSerializableExtra("com.daldeza.askme.QUESTION_DATA")).questionId);
    }
}
