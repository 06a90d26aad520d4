/*
 * Screen showing the user's points progress above a swipe-refreshable list of questions. Realm is
 * opened in onCreate, before onCreateView builds the adapter that reads from it and sends the
 * first timeline request. The list reloads on a swipe and every two minutes, and pages on as the
 * user scrolls. Reaching 300 points starts a check of the answer review status, whose result
 * replaces the points text.
 */
package com.daldeza.askme;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsFragment extends Fragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Realm realm;
    /**
     * Set in initRecyclerView; refreshQuestions and the scroll listener both assume it exists.
     */
    QuestionsAdapter adapter;
    ProgressBar pointsProgressBar;
    TextView pointsText;
    /**
     * Drives the repeating two-minute refresh; onDestroyView empties its queue.
     */
    Handler refreshHandler;

    public QuestionsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_questions, container, false);

        pointsProgressBar = (ProgressBar) rootView.findViewById(R.id.points_earned_bar);
        pointsText = (TextView) rootView.findViewById(R.id.points_earned_text);

        // Needs pointsProgressBar and pointsText, so it must follow the lookups just above.
        updatePointsView();
        initSwipeRefresh(rootView);
        initRecyclerView(rootView);

        return rootView;
    }

    void showError(VolleyError error) {
        // A callback can arrive after the fragment is detached, when getActivity() is null; the
        // toast is skipped then, but the trace is still printed.
        if (getActivity() != null) {
            Toast.makeText(getActivity(),
                    getString(R.string.network_error_prefix) + ", could not get answer review status.",
                    Toast.LENGTH_LONG).show();
        }
        error.printStackTrace();
    }

    /**
     * The progress bar is hidden and the text replaced only after test_status is read, so a
     * response without that field leaves the points view unchanged.
     */
    void showTestStatus(JSONObject response) {
        try {
            String status = response.getString("test_status");
            pointsProgressBar.setVisibility(View.GONE);

            SpannableString s;
            switch (status) {
                case "not_taken":
                    s = new SpannableString("Thank you! Paid questions will be\nunlocked when your answers have been checked");
                    // Span 0 to 11 colours the opening "Thank you! " green.
                    s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.iskgreencolour)), 0, 11, 0);
                    break;
                case "passed":
                    s = new SpannableString("All questions are now unlocked");
                    break;
                case "failed":
                    s = new SpannableString("Sorry, your answers were not at the required standard and\nyou will not be able to answer questions");
                    break;
                default:
                    s = new SpannableString("An unknown error has occurred");
                    break;
            }

            pointsText.setText(s, TextView.BufferType.SPANNABLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the swipe gesture and the two-minute timer. The reload runs asynchronously, so the
     * spinner stops at once rather than when data arrives, and a new scroll listener replaces the
     * old one.
     */
    final void refreshQuestions() {
        // Load new questions
        adapter.reloadQuestions();
        swipeRefreshLayout.setRefreshing(false);
        attachScrollListener();
    }

    private void updatePointsView() {
        QuestionsAnsweredDatabase db = AskMeApplication.getInstance().getAccountStore();
        // 300 is the same threshold as in the locked-question dialog and in the status check
        // below.
        pointsProgressBar.setMax(300);
        SpannableString s;
        if (db != null) {
            Integer points = db.getTotalPoints();

            pointsProgressBar.setProgress(points.intValue());
            s = new SpannableString(points.toString() +
                    " points total\nEarn 300 points to access paid questions");
            // Span ends are offsets into the text. Example: for 120 points the text is "120 points
            // total\nEarn 300 points..."; 0 to 10 colours "120 points" and 22 to 32 colours "300
            // points".
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.iskgreencolour)),
                    0, points.toString().length() + 7, 0);
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.iskgreencolour)),
                    points.toString().length() + 19, points.toString().length() + 29, 0);

            // Only at 300 points or more is the review status fetched, one second later and only
            // if the user is logged in.
            if (points.intValue() >= 300) {
                // Check the answer review status after a second, when the user has seen the progress bar
                Handler handler = new Handler();
                handler.postDelayed(new DelayedRefreshRunnable(this), 1000);
            }
        } else {
            pointsProgressBar.setProgress(0);
            s = new SpannableString("0 points total\nEarn 300 points to access paid questions");
            // With no account store the text is fixed; 0 to 1 colours "0" and 20 to 23 colours
            // "300".
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.iskgreencolour)), 0, 1, 0);
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.iskgreencolour)), 20, 23, 0);
        }
        pointsText.setText(s, TextView.BufferType.SPANNABLE);
    }

    private void initSwipeRefresh(View rootView) {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefreshlayout);
        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshListener.create(this));
    }

    private void initRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Creating the adapter sends the first timeline request and reads Realm, so realm from
        // onCreate must already be set.
        adapter = new QuestionsAdapter(realm, this, getActivity());
        recyclerView.setAdapter(adapter);
        attachScrollListener();

        scheduleRefresh();
    }

    private void attachScrollListener() {
        // setOnScrollListener keeps a single listener, so each call replaces the previous one; the
        // load position is ignored because the adapter chooses its own starting ID.
        recyclerView.setOnScrollListener(
                new EndlessRecyclerOnScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int pos) {
                        adapter.loadMoreQuestions();
                    }
                });
    }

    private void scheduleRefresh() {
        final int delay = 120*1000; //120 seconds = 2 minutes
        refreshHandler = new Handler();
        refreshHandler.postDelayed(new Runnable(){
            public void run(){
                refreshQuestions();
                // Re-posting itself makes the refresh repeat every 120 s until onDestroyView
                // removes it.
                refreshHandler.postDelayed(this, delay);
            }
        }, delay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Obtained before any view exists, since the adapter's constructor queries it.
        realm = Realm.getInstance(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshHandler != null) {
            // Passing null removes every pending refresh and message on this handler.
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (realm != null) {
            realm.close();
        }
        // This is the same fragment object that was passed to createRequestHelper when the adapter
        // was built.
        AskMeApi.cancelRequests(this);
    }
}
