/*
 * Connects the pull-to-refresh gesture to the fragment: each swipe calls refreshQuestions, which
 * reloads the timeline and stops the spinner.
 */
package com.daldeza.askme;

import android.support.v4.widget.SwipeRefreshLayout;

final class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final QuestionsFragment fragment;

    private SwipeRefreshListener(QuestionsFragment fragment) {
        this.fragment = fragment;
    }

    public static SwipeRefreshLayout.OnRefreshListener create(QuestionsFragment fragment) {
        return new SwipeRefreshListener(fragment);
    }

    @Override
    public void onRefresh() {
        fragment.refreshQuestions();
    }
}
