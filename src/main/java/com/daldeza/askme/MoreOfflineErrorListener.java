/*
 * Error callback for the next-page request made while logged out; like the other timeline error
 * listeners, it reports the failure through the adapter's long network-error toast.
 */
package com.daldeza.askme;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class MoreOfflineErrorListener implements Response.ErrorListener {
    private final QuestionsAdapter adapter;

    private MoreOfflineErrorListener(QuestionsAdapter adapter) {
        this.adapter = adapter;
    }

    public static Response.ErrorListener create(QuestionsAdapter adapter) {
        return new MoreOfflineErrorListener(adapter);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        adapter.showNetworkError(error);
    }
}
