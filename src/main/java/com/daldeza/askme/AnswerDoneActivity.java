/*
 * Confirmation screen shown after an answer is sent. It reads the PendingQuestion passed in the
 * intent, rewrites the second paragraph to match the question's currency, logs an analytics event,
 * and offers a button back to MainActivity.
 */
package com.daldeza.askme;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class AnswerDoneActivity extends AppCompatActivity {
    private PendingQuestion questionData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_done);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Intent intent = getIntent();
        // This is the same extra key AnswerQuestionActivity reads; when the extra is absent, the
        // layout's own text stays.
        questionData = (PendingQuestion) intent.getSerializableExtra("com.daldeza.askme.QUESTION_DATA");

        if(questionData != null) {
            // Update question description.
            TextView nextQuestionText = (TextView) findViewById(R.id.answer_done_para2);
            // Only USD and POINTS change the text, and any other currency keeps the layout
            // default. equals is called on currency, so it must not be null.
            if(questionData.currency.equals("USD")) {
                nextQuestionText.setText("We'll deposit $" + questionData.price + " into your account if your answer is accepted.");
            } else if(questionData.currency.equals("POINTS")) {
                nextQuestionText.setText("You just earned " + questionData.price + " points.");
            }
        }

        FlurryAgent.logEvent("AnswerDone");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onLiveQuestionsButtonPressed(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        // This should help restore back to the old MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
