/*
 * Success callback for a logged-in user's next-page request, adding the parsed questions to the
 * end of the adapter's list rather than replacing it.
 */
package com.daldeza.askme;

import com.android.volley.Response;

import org.json.JSONObject;

final class MoreResponseListener implements Response.Listener {
    private final QuestionsAdapter adapter;

    private MoreResponseListener(QuestionsAdapter adapter) {
        this.adapter = adapter;
    }

    public static Response.Listener create(QuestionsAdapter adapter) {
        return new MoreResponseListener(adapter);
    }

    @Override
    public void onResponse(Object response) {
        adapter.appendQuestions((JSONObject) response);
    }
}
