/*
 * Error callback for a reload made while logged out; a failure leaves the list as it was and
 * appears only as the adapter's long toast with the network error prefix.
 */
package com.daldeza.askme;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class RefreshOfflineErrorListener implements Response.ErrorListener {
    private final QuestionsAdapter adapter;

    private RefreshOfflineErrorListener(QuestionsAdapter adapter) {
        this.adapter = adapter;
    }

    public static Response.ErrorListener create(QuestionsAdapter adapter) {
        return new RefreshOfflineErrorListener(adapter);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        adapter.showNetworkError(error);
    }
}
