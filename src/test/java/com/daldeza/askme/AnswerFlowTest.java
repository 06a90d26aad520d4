/*
 * Robolectric tests of the answering flow, each against a fresh AskMeServer. A question read from
 * the server's timeline travels as the QUESTION_DATA extra to the detail, answer and done screens.
 * start() launches a screen with that extra, and next() follows the intent the app started last.
 * click() presses a view by its label, and takePicture() imitates a camera that writes a JPEG.
 */
package com.daldeza.askme;

import static org.junit.Assert.*;
import static com.daldeza.askme.TestSupport.*;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;
import io.realm.Realm;
import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import server.AskMeServer;

@RunWith(RobolectricTestRunner.class)
public class AnswerFlowTest {
    private AskMeServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void hideLeavesQuestionOut() throws Exception {
        var q = question("USD");
        var detail = start(QuestionDetailActivity.class, q);
        click(detail, R.string.hide);
        assertTrue(detail.isFinishing());
        // Hiding finishes the detail screen and keeps the question id as a PersistedHiddenQuestion
        // in Realm.
        assertEquals(q.questionId, Realm.getInstance(detail)
                .allObjects(PersistedHiddenQuestion.class).get(0).getQuestionId());
        var list = (RecyclerView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.recyclerview);
        // shown is the adapter's own list, so the wait below relies on the adapter filling that
        // same list object rather than replacing it.
        var shown = ((QuestionsAdapter) list.getAdapter()).questions;
        idleUntil(() -> !shown.isEmpty());
        assertTrue(shown.stream().noneMatch(p -> p.questionId == q.questionId));
    }

    @Test
    public void refusedThenAcceptedAnswer() throws Exception {
        var q = question("POINTS");
        click(start(QuestionDetailActivity.class, q), R.string.answer);
        var a = next(AnswerQuestionActivity.class);
        assertTrue(text(a, R.id.countdown_timer).endsWith(" left"));
        takePicture(a);
        var submit = a.findViewById(R.id.submit_answer_button);
        submit.performClick(); // the photo is still loading
        assertFalse(a.submitting);
        idleUntil(() -> ((ImageView) a.findViewById(R.id.answer_image_view)).getDrawable() != null);
        submit.performClick();
        // Signed out, the submission ends with the progress dialog closed and an Authentication
        // required toast.
        idleUntil(() -> !a.submitting);
        assertFalse(a.progressDialog.isShowing());
        assertEquals("Authentication required", ShadowToast.getTextOfLatestToast());
        signIn("ann");
        // A second click while the first submission is in flight must not send again: the server
        // below lists exactly one answer, with id 1.
        submit.performClick();
        submit.performClick();
        idleUntil(a::isFinishing);
        assertEquals("[{\"id\":1,\"question_id\":" + q.questionId + ",\"username\":\"ann\",\"accepted\":false}]",
                call("admin/answers", null, null).getJSONArray("answers").toString());
        assertEquals(q.questionId, Realm.getInstance(a).allObjects(PersistedAnswer.class).get(0).getQuestionId());
        // For a POINTS question, the app's point total then equals the question's price.
        assertEquals(q.price, AskMeApplication.getInstance().getAccountStore().getTotalPoints());
        var done = next(AnswerDoneActivity.class);
        assertEquals("You just earned " + q.price + " points.", text(done, R.id.answer_done_para2));
        click(done, R.string.live_questions);
        next(MainActivity.class);
        // Switching the currency to USD and reopening the done screen changes its text from points
        // earned to a dollar deposit on acceptance.
        q.currency = "USD";
        assertEquals("We'll deposit $" + q.price + " into your account if your answer is accepted.",
                text(start(AnswerDoneActivity.class, q), R.id.answer_done_para2));
    }

    @Test
    public void expiredOrRunOut() throws Exception {
        var q = question("POINTS");
        // createdAt 0 dates the question to the epoch, so the answer screen opens already expired.
        q.createdAt = 0;
        assertExpired(start(AnswerQuestionActivity.class, q));
        q.createdAt = System.currentTimeMillis() / 1000;
        q.timeLeftSeconds = 60;
        var a = start(AnswerQuestionActivity.class, q);
        takePicture(a);
        // Advances the main looper clock by 61 s, one more than the 60 s lifetime, so the
        // countdown runs out while the screen is open.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertExpired(a);
    }

    private static void assertExpired(AnswerQuestionActivity a) {
        assertEquals(a.getString(R.string.question_expired), text(a, R.id.countdown_timer));
        for (int id : new int[] {R.id.button_take_picture, R.id.submit_answer_button}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
    }

    private static void takePicture(AnswerQuestionActivity a) throws Exception {
        // Registers an app for ACTION_IMAGE_CAPTURE, so the take-picture button finds a camera to
        // start.
        Shadows.shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ShadowResolveInfo.newResolveInfo("Camera", "cam"));
        // Installs Media under the authority media, so provider calls to that authority reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        a.findViewById(R.id.button_take_picture).performClick();
        var shot = Shadows.shadowOf(a).getNextStartedActivity();
        // Writes an 8 by 6 JPEG to the file the app named in EXTRA_OUTPUT, then returns RESULT_OK
        // with no data, as a camera that saved to EXTRA_OUTPUT does.
        try (var out = new FileOutputStream(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
    }

    private static PendingQuestion question(String currency) throws Exception {
        // Parses the timeline with the app's own parser and takes the first question in that
        // currency; if there is none, get() throws NoSuchElementException.
        return AskMeApplication.getInstance().createNetworkHelper().parseQuestions(call("timeline", null, null))
                .stream().filter(q -> q.currency.equals(currency)).findFirst().get();
    }

    private static <T extends Activity> T start(Class<T> type, PendingQuestion q) {
        return Robolectric.buildActivity(type, new Intent(AskMeApplication.getInstance(), type)
                .putExtra("com.daldeza.askme.QUESTION_DATA", q)).setup().get();
    }

    private static <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so successive next() calls walk
        // through the started screens in order.
        var intent = Shadows.shadowOf(AskMeApplication.getInstance()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity a, int text) {
        var found = new ArrayList<View>();
        // Clicks the last view that shows the string, in tree order; with no match, get(-1) throws
        // IndexOutOfBoundsException.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // The media store, asked to scan the camera's file.
    public static class Media extends SearchRecentSuggestionsProvider {
        /**
         * onCreate is replaced because the inherited one throws unless setupSuggestions was
         * called; the other provider methods come from SearchRecentSuggestionsProvider.
         */
        public boolean onCreate() { return true; }

        /**
         * Ignores method and in, and answers every call with a file URI of path under
         * Intent.EXTRA_STREAM.
         */
        public Bundle call(String method, String path, Bundle in) {
            var out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
    }
}
