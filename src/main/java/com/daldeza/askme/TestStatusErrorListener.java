/*
 * Serves as the Volley error callback for the expert test-status request. It can only be made
 * through create, and it forwards each error, together with its fragment, to
 * DelayedRefreshRunnable.forwardError.
 */
package com.daldeza.askme;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A failed test-status request shows the fragment's error toast.
 */
final class TestStatusErrorListener implements Response.ErrorListener {
    private final QuestionsFragment fragment;

    private TestStatusErrorListener(QuestionsFragment fragment) {
        this.fragment = fragment;
    }

    public static Response.ErrorListener create(QuestionsFragment fragment) {
        return new TestStatusErrorListener(fragment);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DelayedRefreshRunnable.forwardError(fragment, error);
    }
}
