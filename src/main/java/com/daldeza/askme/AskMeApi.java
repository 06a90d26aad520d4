/*
 * Builds the server's URLs and JSON bodies, wraps them in Volley requests and queues them; replies
 * arrive on the listeners each caller passes in. Every public call picks a path and method and
 * goes through send, which chooses a plain JsonObjectRequest or an AuthorizedJsonRequest, tags it
 * and adds it to the queue. Screens make one of these with themselves as the tag and call
 * cancelRequests with that tag in onDestroy, as SignUpActivity and WithdrawBalanceActivity do.
 * errorMessage and cancelRequests are static and need no instance.
 */
package com.daldeza.askme;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call to the app's server. Requests carry the tag given here, so cancelRequests(tag) drops
 * those still queued for a screen that is going away. Signed-in calls go out as
 * AuthorizedJsonRequest with the stored bearer token.
 */
class AskMeApi {
    /**
     * Requests are added here, while cancelRequests goes through the application's queue, so
     * cancelling only reaches them when both are the same queue.
     */
    private final RequestQueue queue;
    private final Context context;
    /**
     * Put on every request this object sends, which is what cancelRequests matches on.
     */
    private final Object tag;
    // The server's address, a setting in res/values.
    private final String baseUrl;

    AskMeApi(RequestQueue queue, Context context, Object tag) {
        this.queue = queue;
        this.context = context;
        this.tag = tag;
        // Paths below start without a slash and are appended as they are, so the joining slash has
        // to come from this setting.
        this.baseUrl = context.getString(R.string.api_base_url);
    }

    static void cancelRequests(Object tag) {
        // Volley removes every queued or running request carrying this tag, and their listeners
        // are not called afterwards.
        AskMeApplication.getInstance().getVolleyQueue().cancelAll(tag);
    }

    /**
     * The server's "error" text when the response carries one, else the network error text.
     */
    static String errorMessage(Context context, VolleyError error) {
        // Only a reply that actually came back from the server has a body to read; timeouts and
        // lost connections go straight to the generic text.
        if (error.networkResponse != null) {
            try {
                // A body that is not JSON, or has no "error" key, throws and falls through to the
                // generic text.
                return new JSONObject(new String(error.networkResponse.data)).getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return context.getString(R.string.network_error_prefix) + ".";
    }

    private void send(boolean authorized, int method, String path, JSONObject body,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                      Context context) {
        // The authorized variant also receives this helper and the context; the plain one goes out
        // with no authorization.
        JsonObjectRequest request = authorized
                ? new AuthorizedJsonRequest(this, method, baseUrl + path, body, listener, errorListener, context)
                : new JsonObjectRequest(method, baseUrl + path, body, listener, errorListener);
        request.setTag(tag);
        queue.add(request);
    }

    /**
     * lastId null asks for the first page; excluded ids are left out by the server.
     */
    private static String timelinePath(String path, Integer lastId, List<Integer> excluded) {
        // Example: path "timeline", lastId 42 and excluded [3, 7] give
        // "timeline?excluded=3,7&last_id=42"; an empty list gives "timeline?excluded=", and a null
        // lastId drops the last_id part.
        String url = path + "?excluded=" + TextUtils.join(",", excluded);
        if (lastId != null) {
            url += "&last_id=" + lastId;
        }
        return url;
    }

    void getAuthTimeline(Integer lastId, List<Integer> excluded, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        // Always sent as an AuthorizedJsonRequest, unlike getUnauthTimeline below.
        send(true, Request.Method.GET, timelinePath("auth/timeline", lastId, excluded), null,
                listener, errorListener, context);
    }

    void getUnauthTimeline(Integer lastId, List<Integer> excluded, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        send(false, Request.Method.GET, timelinePath("timeline", lastId, excluded), null,
                listener, errorListener, context);
    }

    /**
     * A malformed question stops the parse; those before it are kept.
     */
    List<PendingQuestion> parseQuestions(JSONObject response) {
        // Every field is required, because getInt, getString and getLong throw on a missing key; a
        // response with no "questions" array yields an empty list.
        List<PendingQuestion> questions = new ArrayList<>();
        try {
            JSONArray array = response.getJSONArray("questions");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                PendingQuestion question = new PendingQuestion();
                question.questionId = json.getInt("id");
                question.subject = json.getString("subject");
                question.timeLeftLabel = json.getString("time_left_label");
                question.currency = json.getString("currency");
                question.price = json.getInt("price");
                question.thumbnailUrl = json.getString("thumbnail_url");
                question.imageUrl = json.getString("image_url");
                question.timeLeftSeconds = json.getLong("time_left_seconds");
                question.createdAt = json.getLong("created_at");
                questions.add(question);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return questions;
    }

    void updateQuestionStatus(int questionId, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            // This is the only status value the app sends.
            body.put("status", "answering");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Signed in, the change is sent with the stored token; signed out, it still goes, but as a
        // plain request.
        send(AuthTokenStore.isLoggedIn(context), Request.Method.POST,
                "questions/" + questionId + "/status", body, listener, errorListener, context);
    }

    /**
     * Sends the photo as JPEG, base64 in the JSON body.
     */
    void uploadAnswerImage(Bitmap image, int questionId, Context context, AnswerUploadListener listener) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 90 of 100; the whole JPEG is held in memory, then grows by about a third when
        // encoded as base64.
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JSONObject body = new JSONObject();
        try {
            // NO_WRAP keeps the base64 text on one line, with no newlines inside the JSON string.
            body.put("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(true, Request.Method.POST, "questions/" + questionId + "/answers", body,
                listener, listener, context);
    }

    void getBankStatus(Context context, Response.Listener<JSONObject> listener,
                       Response.ErrorListener errorListener) {
        // Always authorized, so it is meant for a signed-in user.
        send(true, Request.Method.GET, "bank_status", null, listener, errorListener, context);
    }

    /**
     * Signed out, the server counts for an anonymous caller.
     */
    void getNewQuestions(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(AuthTokenStore.isLoggedIn(context), Request.Method.GET, "new_questions", null,
                listener, errorListener, context);
    }

    void getExpertTestStatus(Context context, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        send(true, Request.Method.GET, "expert_test_status", null, listener, errorListener, context);
    }

    void signUp(String username, String password, Response.Listener<JSONObject> listener,
                Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            // SignUpActivity trims the username before calling; the password is sent exactly as
            // typed.
            body.put("username", username);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent without authorization, since the account and its token exist only once this reply
        // arrives.
        send(false, Request.Method.POST, "users", body, listener, errorListener, context);
    }

    /**
     * The server pays out the whole balance and answers with the new one.
     */
    void withdrawBalance(String paypalEmail, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            // The payout address is the only body field; no amount is sent.
            body.put("paypal_email", paypalEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(true, Request.Method.POST, "withdrawals", body, listener, errorListener, context);
    }
}
