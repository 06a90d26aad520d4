/*
 * Success callback for a logged-out reload: unlike the initial and next-page listeners it calls
 * replaceQuestions, so the list is cleared before the response's questions are added.
 */
package com.daldeza.askme;

import com.android.volley.Response;

import org.json.JSONObject;

final class RefreshOfflineResponseListener implements Response.Listener {
    private final QuestionsAdapter adapter;

    private RefreshOfflineResponseListener(QuestionsAdapter adapter) {
        this.adapter = adapter;
    }

    public static Response.Listener create(QuestionsAdapter adapter) {
        return new RefreshOfflineResponseListener(adapter);
    }

    @Override
    public void onResponse(Object response) {
        adapter.replaceQuestions((JSONObject) response);
    }
}
