/*
 * Runnable that, for a logged-in user, requests the expert test status through the app's request
 * helper and passes the outcome to the fragment; the static helpers send a status object to
 * showTestStatus and a failure to showError.
 */
package com.daldeza.askme;

import com.android.volley.VolleyError;

import org.json.JSONObject;

class DelayedRefreshRunnable implements Runnable {
    final QuestionsFragment fragment;

    DelayedRefreshRunnable(QuestionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Fetch the answer review status
        if (AuthTokenStore.isLoggedIn(fragment.getActivity())) {
            // When logged out no request is sent and the points text is left alone.
            AskMeApplication.getInstance()
                    .createRequestHelper(fragment.getActivity(), this)
                    .getExpertTestStatus(fragment.getActivity(),
                            TestStatusResponseListener.create(fragment),
                            TestStatusErrorListener.create(fragment));
        }
    }

    static void forwardResponse(QuestionsFragment fragment, JSONObject response) {
        fragment.showTestStatus(response);
    }

    static void forwardError(QuestionsFragment fragment, VolleyError error) {
        fragment.showError(error);
    }
}
