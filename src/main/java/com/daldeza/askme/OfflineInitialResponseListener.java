/*
 * Success callback for the first timeline request made without a login: the response is cast to
 * JSONObject, and its questions and test_status are fed into the adapter by appendQuestions.
 */
package com.daldeza.askme;

import com.android.volley.Response;

import org.json.JSONObject;

final class OfflineInitialResponseListener implements Response.Listener {
    private final QuestionsAdapter adapter;

    private OfflineInitialResponseListener(QuestionsAdapter adapter) {
        this.adapter = adapter;
    }

    public static Response.Listener create(QuestionsAdapter adapter) {
        return new OfflineInitialResponseListener(adapter);
    }

    @Override
    public void onResponse(Object response) {
        adapter.appendQuestions((JSONObject) response);
    }
}
