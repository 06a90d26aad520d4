/*
 * Sends the trimmed username and the password through a request helper tagged with this activity;
 * onDestroy cancels whatever is still queued under that tag, so no reply reaches a destroyed
 * screen. A reply carrying "username" and "token" becomes the stored account. Failures show as a
 * toast, using the server's message when it sent one.
 */
package com.daldeza.askme;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a user on the server and keeps the new account, with its token, through AuthTokenStore.
 * Opened from the Profile tab, or by the system through AccountAuthenticator.
 */
public class SignUpActivity extends AppCompatActivity {
    private EditText usernameText;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        usernameText = (EditText) findViewById(R.id.username);
        passwordText = (EditText) findViewById(R.id.password);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses this activity as the tag, the same object handed to createRequestHelper below.
        AskMeApi.cancelRequests(this);
    }

    public void onCreateAccountButtonPressed(View v) {
        AskMeApplication.getInstance().createRequestHelper(this, this)
                .signUp(usernameText.getText().toString().trim(), passwordText.getText().toString(),
                        this::handleSignUpResponse, this::handleError);
    }

    private void handleSignUpResponse(JSONObject response) {
        try {
            // When an account with this name already exists, storeAccount overwrites its token.
            Account account = AuthTokenStore.storeAccount(this,
                    response.getString("username"), response.getString("token"));
            FlurryAgent.logEvent("SignUp");

            // Started by the system's "add account": tell it which account was added.
            AccountAuthenticatorResponse authenticatorResponse = getIntent()
                    .getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            if (authenticatorResponse != null) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                authenticatorResponse.onResult(result);
            }
            // The screen closes only on success; a reply missing either field is logged and the
            // form stays open.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleError(VolleyError error) {
        Toast.makeText(this, AskMeApi.errorMessage(this, error), Toast.LENGTH_LONG).show();
    }
}
