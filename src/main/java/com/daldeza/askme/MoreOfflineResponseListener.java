/*
 * Success callback for the logged-out next-page request: the response is cast to JSONObject, and
 * its parsed questions are appended after those already shown before the whole list is redrawn.
 */
package com.daldeza.askme;

import com.android.volley.Response;

import org.json.JSONObject;

final class MoreOfflineResponseListener implements Response.Listener {
    private final QuestionsAdapter adapter;

    private MoreOfflineResponseListener(QuestionsAdapter adapter) {
        this.adapter = adapter;
    }

    public static Response.Listener create(QuestionsAdapter adapter) {
        return new MoreOfflineResponseListener(adapter);
    }

    @Override
    public void onResponse(Object response) {
        adapter.appendQuestions((JSONObject) response);
    }
}
