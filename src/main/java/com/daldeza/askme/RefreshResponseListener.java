/*
 * Success callback for a logged-in reload, which replaces the adapter's whole list with the
 * questions in the response through replaceQuestions.
 */
package com.daldeza.askme;

import com.android.volley.Response;

import org.json.JSONObject;

final class RefreshResponseListener implements Response.Listener {
    private final QuestionsAdapter adapter;

    private RefreshResponseListener(QuestionsAdapter adapter) {
        this.adapter = adapter;
    }

    public static Response.Listener create(QuestionsAdapter adapter) {
        return new RefreshResponseListener(adapter);
    }

    @Override
    public void onResponse(Object response) {
        adapter.replaceQuestions((JSONObject) response);
    }
}
