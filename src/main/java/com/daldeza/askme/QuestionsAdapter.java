/*
 * Feeds the question timeline shown in a RecyclerView. On construction it collects the IDs of
 * answered and hidden questions from Realm and at once requests the first page, using the
 * authenticated or unauthenticated endpoint depending on login state. The listener classes then
 * append the parsed questions or, on refresh, replace them, and the list is redrawn. Binding turns
 * each question into a card, locks USD-priced ones until the server reports the test status
 * passed, and shows first-time users two tooltips on the first card, recording each dismissal in
 * default shared preferences.
 */
package com.daldeza.askme;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.realm.Realm;
import io.realm.RealmResults;

import it.sephiroth.android.library.tooltip.TooltipManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a timeline of questions.
 */
public class QuestionsAdapter extends RecyclerView.Adapter<QuestionViewHolder>
        implements TooltipManager.onTooltipClosingCallback {
    private Context context;

    /**
     * Last test status seen in a timeline response; it starts as not_taken, so USD cards stay
     * locked until a response reports passed.
     */
    private String testStatus = "not_taken";

    private Realm realm;
    private final AskMeApi apiClient;
    /**
     * Backing list for the RecyclerView; in this class it changes only through appendQuestions and
     * replaceQuestions, and both end in notifyDataSetChanged.
     */
    List<PendingQuestion> questions = new ArrayList<>();
    /**
     * Built once here and reused by every later reload and next-page request, so questions
     * answered or hidden afterwards are not added to it until a new adapter is made.
     */
    List<Integer> questionIds;

    QuestionsAdapter(final Realm realm, Fragment fragment, Context context) {
        this.context = context;
        this.realm = realm;

        // Both sets are read from Realm, so the realm passed in must already be open; an ID
        // present in both sets appears twice in questionIds.
        HashSet<Integer> answeredQuestionIds = answeredQuestionIds();
        HashSet<Integer> hiddenQuestionIds = hiddenQuestionIds();
        questionIds = new ArrayList<>(answeredQuestionIds);
        questionIds.addAll(hiddenQuestionIds);

        this.apiClient = AskMeApplication.getInstance().createRequestHelper(this.context, fragment);

        // Login state picks both the endpoint and the listener pair; the first page is requested
        // with a null starting ID.
        if (AuthTokenStore.isLoggedIn(context)) {
            apiClient.getAuthTimeline(null, questionIds,
                    InitialResponseListener.create(this),
                    InitialErrorListener.create(this));
        } else {
            apiClient.getUnauthTimeline(null, questionIds,
                    OfflineInitialResponseListener.create(this),
                    OfflineInitialErrorListener.create(this));
        }
    }

    /**
     * Every timeline error listener ends up here; the toast text is fixed, the
     * network_error_prefix string followed by " and refresh.".
     */
    void showNetworkError(VolleyError error) {
        Toast.makeText(context, context.getString(R.string.network_error_prefix) + " and refresh.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Uses tooltip id 1, the same id looked up below and matched in onClosing.
     */
    void showFirstTooltip(QuestionViewHolder holder) {
        // Passing this adapter to withCallback is what lets onClosing mark tooltip 1 as seen.
        TooltipManager.getInstance()
                .create(context, 1)
                .anchor(holder.timeLeftText, TooltipManager.Gravity.BOTTOM)
                .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 5000L)
                .activateDelay(800L)
                .text(context.getResources().getString(R.string.tooltip_1))
                .maxWidth(500)
                .withStyleId(R.style.ToolTipRed)
                .toggleArrow(true)
                .fadeDuration(500L)
                .showDelay(500L)
                .withCallback(this)
                .show();
        // The view is looked up right after show(); if the manager returns null, the text colour
        // is left unchanged.
        View tooltipView = TooltipManager.getInstance().get(1);
        if (tooltipView != null) {
            // Change the color of the tooltip text
            ((TextView) tooltipView.findViewById(android.R.id.text1))
                    .setTextColor(context.getResources().getColor(android.R.color.white));
        }
    }

    /**
     * Used by the refresh listeners: clearing first makes the response replace the whole list, and
     * appendQuestions then redraws it.
     */
    void replaceQuestions(JSONObject questionsJson) {
        questions.clear();
        appendQuestions(questionsJson);
    }

    /**
     * Same setup as the first tooltip but with id 2, anchored under the price text and using the
     * ToolTipBase style.
     */
    void showSecondTooltip(QuestionViewHolder holder) {
        TooltipManager.getInstance()
                .create(context, 2)
                .anchor(holder.priceText, TooltipManager.Gravity.BOTTOM)
                .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 5000L)
                .activateDelay(800L)
                .text(context.getResources().getString(R.string.tooltip_2))
                .maxWidth(500)
                .withStyleId(R.style.ToolTipBase)
                .toggleArrow(true)
                .fadeDuration(500L)
                .showDelay(500L)
                .withCallback(this)
                .show();
        View tooltipView = TooltipManager.getInstance().get(2);
        if (tooltipView != null) {
            // Change the color of the tooltip text
            ((TextView) tooltipView.findViewById(android.R.id.text1))
                    .setTextColor(context.getResources().getColor(android.R.color.white));
        }
    }

    /**
     * Shared by the initial, next-page and refresh responses. A missing test_status is caught and
     * logged, the previous status stays in place, and the questions are still added.
     */
    void appendQuestions(JSONObject questionsJson) {
        try {
            testStatus = questionsJson.getString("test_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        questions.addAll(this.apiClient.parseQuestions(questionsJson));
        notifyDataSetChanged();
    }

    /**
     * Gathers the question ID of every PersistedAnswer in Realm; the set drops duplicates.
     */
    private HashSet<Integer> answeredQuestionIds() {
        HashSet<Integer> result = new HashSet<>();
        RealmResults<PersistedAnswer> persistedAnswers = realm.allObjects(PersistedAnswer.class);
        for (PersistedAnswer persistedAnswer : persistedAnswers) {
            result.add(persistedAnswer.getQuestionId());
        }
        return result;
    }

    private HashSet<Integer> hiddenQuestionIds() {
        HashSet<Integer> result = new HashSet<>();
        RealmResults<PersistedHiddenQuestion> hiddenQuestions =
                realm.allObjects(PersistedHiddenQuestion.class);
        for (PersistedHiddenQuestion hiddenQuestion : hiddenQuestions) {
            result.add(hiddenQuestion.getQuestionId());
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public void onClosing(int tooltipId, boolean closedByUser, boolean touchedInside) {
        if (tooltipId == 1) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("tooltip_seen_1", true);
            editor.apply();

            // Rebinding the first card lets onBindViewHolder see tooltip_seen_1 and post the
            // second tooltip, so closing tooltip 1 leads on to tooltip 2.
            notifyDataSetChanged();
        }

        if (tooltipId == 2) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("tooltip_seen_2", true);
            editor.apply();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, final int position) {
        // Each card shows the subject in lower case, the time-left label, a price label and a
        // thumbnail loaded through the app's shared image loader.
        holder.subjectText.setText(questions.get(position).subject.toLowerCase());
        holder.timeLeftText.setText(questions.get(position).timeLeftLabel);

        String priceLabel;
        // Only USD questions can be locked: a USD card's label is "$" plus the price plus "
        // (USD)", and it is unlocked only when testStatus is passed. A question in currency POINTS
        // gets a label ending in " points" and is never locked.
        if (questions.get(position).currency.equals("USD")) {
            priceLabel = "$" + questions.get(position).price + " (USD)";
            if (testStatus.equals("passed")) {
                holder.lockedText.setVisibility(View.GONE);
            } else {
                holder.lockedText.setVisibility(View.VISIBLE);
            }
        } else {
            priceLabel = questions.get(position).price + " " + questions.get(position).currency
                    .toLowerCase();
            holder.lockedText.setVisibility(View.GONE);
        }
        holder.priceText.setText(priceLabel);

        holder.photoView.setImageUrl(questions.get(position).thumbnailUrl,
                AskMeApplication.getInstance().getAppStore().imageLoader);

        // Stored on the holder because onClick needs the question currently bound, and holders are
        // reused across positions.
        holder.question = questions.get(position);

        // Tooltips on the first card
        if (position == 0) {
            // Tooltips come in order: the first until it is closed, then the second; once both
            // flags are true, neither is posted.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            if (!pref.getBoolean("tooltip_seen_1", false)) {
                // Posted to the view, so the tooltip is created on a later pass of the UI thread
                // after this bind has returned.
                holder.timeLeftText.post(ShowFirstTooltipRunnable.create(this, holder));
            }

            if (!pref.getBoolean("tooltip_seen_2", false) && pref.getBoolean("tooltip_seen_1", false)) {
                holder.priceText.post(ShowSecondTooltipRunnable.create(this, holder));
            }
        }
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View base = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.question_card, parent, false);
        return new QuestionViewHolder(base);
    }

    /**
     * Requests the first page again with the same ID list; the refresh listeners replace the list
     * rather than add to it.
     */
    public void reloadQuestions() {
        if (AuthTokenStore.isLoggedIn(context)) {
            apiClient.getAuthTimeline(null, questionIds,
                    RefreshResponseListener.create(this),
                    RefreshErrorListener.create(this));
        } else {
            apiClient.getUnauthTimeline(null, questionIds,
                    RefreshOfflineResponseListener.create(this),
                    RefreshOfflineErrorListener.create(this));
        }
    }

    /**
     * Pages from the last non-POINTS question. Example: for USD#5, POINTS#9, USD#12, POINTS#14,
     * the loop keeps 12 and requests with starting ID 12; with only POINTS questions, or none,
     * lastId stays -1 and no request is sent.
     */
    public void loadMoreQuestions() {
        int lastId = -1;
        for (PendingQuestion q : questions) {
            if (!q.currency.equals("POINTS")) {
                lastId = q.questionId;
            }
        }
        if (lastId == -1) {
            return;
        }
        Log.d("QuestionsAdapter", "Loading more data, last paid question ID is " + lastId);
        if (AuthTokenStore.isLoggedIn(context)) {
            apiClient.getAuthTimeline(lastId, questionIds,
                    MoreResponseListener.create(this),
                    MoreErrorListener.create(this));
        } else {
            apiClient.getUnauthTimeline(lastId, questionIds,
                    MoreOfflineResponseListener.create(this),
                    MoreOfflineErrorListener.create(this));
        }
    }
}
