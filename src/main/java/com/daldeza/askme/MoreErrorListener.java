/*
 * Error callback for a logged-in user's next-page request; a failure only shows the adapter's
 * network-error toast, and the questions already loaded stay in place.
 */
package com.daldeza.askme;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class MoreErrorListener implements Response.ErrorListener {
    private final QuestionsAdapter adapter;

    private MoreErrorListener(QuestionsAdapter adapter) {
        this.adapter = adapter;
    }

    public static Response.ErrorListener create(QuestionsAdapter adapter) {
        return new MoreErrorListener(adapter);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        adapter.showNetworkError(error);
    }
}
