/*
 * Success callback for a logged-in user's first timeline request: casts the raw response to
 * JSONObject and appends its parsed questions to the adapter's list.
 */
package com.daldeza.askme;

import com.android.volley.Response;

import org.json.JSONObject;

final class InitialResponseListener implements Response.Listener {
    private final QuestionsAdapter adapter;

    private InitialResponseListener(QuestionsAdapter adapter) {
        this.adapter = adapter;
    }

    public static Response.Listener create(QuestionsAdapter adapter) {
        return new InitialResponseListener(adapter);
    }

    @Override
    public void onResponse(Object response) {
        adapter.appendQuestions((JSONObject) response);
    }
}
