/*
 * Serves as the raw-typed Volley listener paired with TestStatusErrorListener. create builds one
 * for a fragment, and each reply is cast to JSONObject and passed on with that fragment to
 * DelayedRefreshRunnable.forwardResponse.
 */
package com.daldeza.askme;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Hands the expert test status to the fragment through DelayedRefreshRunnable.
 */
final class TestStatusResponseListener implements Response.Listener {
    private final QuestionsFragment fragment;

    private TestStatusResponseListener(QuestionsFragment fragment) {
        this.fragment = fragment;
    }

    public static Response.Listener create(QuestionsFragment fragment) {
        return new TestStatusResponseListener(fragment);
    }

    @Override
    public void onResponse(Object response) {
        // The cast holds because AskMeApi sends every request as a JsonObjectRequest.
        DelayedRefreshRunnable.forwardResponse(fragment, (JSONObject) response);
    }
}
