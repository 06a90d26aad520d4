/*
 * Volley JSON request whose only header is an Authorization Bearer value built from the token
 * AuthTokenStore holds under the key authtoken.
 */
package com.daldeza.askme;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class AuthorizedJsonRequest extends JsonObjectRequest {
    final AskMeApi api;
    final Context context;

    AuthorizedJsonRequest(AskMeApi api, int method, String url, JSONObject body,
                          Response.Listener listener, Response.ErrorListener errorListener, Context context) {
        super(method, url, body, listener, errorListener);
        this.api = api;
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // Looked up on each call rather than in the constructor, so a token stored after the
        // request was built is the one sent.
        String token = AuthTokenStore.getStoredValue(context, "authtoken");
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }
}
