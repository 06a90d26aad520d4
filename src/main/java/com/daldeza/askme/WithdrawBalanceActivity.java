/*
 * Shows the balance the caller passed in. The withdraw button sends the trimmed address through a
 * helper tagged with this activity, and onDestroy cancels whatever is still pending. On success
 * the server's new balance replaces the stored one, which ProfileFragment shows when it resumes;
 * on error the form stays open for another try.
 */
package com.daldeza.askme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the balance passed as CURRENT_BALANCE, asks where to pay it and has the server pay it out;
 * the balance the server returns is stored for the account.
 */
public class WithdrawBalanceActivity extends AppCompatActivity {
    private EditText paypalEmailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_balance);
        String balance = getIntent().getStringExtra("com.daldeza.askme.CURRENT_BALANCE");
        ((TextView) findViewById(R.id.balance_text)).setText(getString(R.string.balance, balance));
        paypalEmailText = (EditText) findViewById(R.id.paypal_email);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same tag as the createRequestHelper call below.
        AskMeApi.cancelRequests(this);
    }

    public void onWithdrawButtonPressed(View v) {
        AskMeApplication.getInstance().createRequestHelper(this, this)
                .withdrawBalance(paypalEmailText.getText().toString().trim(),
                        this::handleWithdrawResponse, this::handleError);
    }

    private void handleWithdrawResponse(JSONObject response) {
        try {
            // Written under the key ProfileFragment reads; a reply without "balance" stores
            // nothing, and the screen stays open.
            AskMeApplication.getInstance().getProfilePrefs()
                    .putString(getString(R.string.balance_prefs_key), response.getString("balance"));
            FlurryAgent.logEvent("WithdrawBalance");
            Toast.makeText(this, "Your withdrawal is on its way.", Toast.LENGTH_LONG).show();
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleError(VolleyError error) {
        Toast.makeText(this, AskMeApi.errorMessage(this, error), Toast.LENGTH_LONG).show();
    }
}
