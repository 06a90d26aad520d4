/*
 * Error callback for a logged-in reload of the timeline; the current questions are kept, and the
 * adapter shows its network-error toast asking the user to refresh.
 */
package com.daldeza.askme;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class RefreshErrorListener implements Response.ErrorListener {
    private final QuestionsAdapter adapter;

    private RefreshErrorListener(QuestionsAdapter adapter) {
        this.adapter = adapter;
    }

    public static Response.ErrorListener create(QuestionsAdapter adapter) {
        return new RefreshErrorListener(adapter);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        adapter.showNetworkError(error);
    }
}
