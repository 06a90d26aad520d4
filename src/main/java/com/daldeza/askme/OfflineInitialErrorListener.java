/*
 * Error callback for the first timeline request made without a login; the adapter shows its
 * network-error toast asking the user to refresh, and no questions are added.
 */
package com.daldeza.askme;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class OfflineInitialErrorListener implements Response.ErrorListener {
    private final QuestionsAdapter adapter;

    private OfflineInitialErrorListener(QuestionsAdapter adapter) {
        this.adapter = adapter;
    }

    public static Response.ErrorListener create(QuestionsAdapter adapter) {
        return new OfflineInitialErrorListener(adapter);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        adapter.showNetworkError(error);
    }
}
