package com.daldeza.askme;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends every request with a bearer token taken from AuthTokenStore.
 */
class AuthorizedJsonRequest extends JsonObjectRequest {
    final AskMeApi component;
    final Context context;

    AuthorizedJsonRequest(AskMeApi component, int method, String url, JSONObject definedParams,
                          Response.Listener listener, Response.ErrorListener errorListener, Context context) {
        super(method, url, definedParams, listener, errorListener);
        this.component = component;
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        String token = AuthTokenStore.getStoredValue(context, "authtoken");
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }
}
