/*
 * Reads the PendingQuestion from its intent once in onCreate and keeps it in questionData for both
 * button handlers, which the layout calls by name. The photo loads through AppStore's shared
 * ImageLoader, so it may come from the memory cache. Answering leaves this screen on the back
 * stack, while hiding finishes it.
 */
package com.daldeza.askme;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;

import io.realm.Realm;

/**
 * Shows the question passed as QUESTION_DATA. Answer opens AnswerQuestionActivity with it; Hide
 * records it as a PersistedHiddenQuestion, which later timelines leave out.
 */
public class QuestionDetailActivity extends AppCompatActivity {
    private PendingQuestion questionData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Callers must put the question under this key, because every line below reads it.
        questionData = (PendingQuestion) getIntent().getSerializableExtra("com.daldeza.askme.QUESTION_DATA");
        ((TextView) findViewById(R.id.question_subject)).setText(questionData.subject.toLowerCase());
        ((TextView) findViewById(R.id.question_timeleft)).setText(questionData.timeLeftLabel);
        // The same price label as the question's card.
        ((TextView) findViewById(R.id.question_price)).setText(questionData.currency.equals("USD")
                ? "$" + questionData.price + " (USD)"
                : questionData.price + " " + questionData.currency.toLowerCase());
        ((NetworkImageView) findViewById(R.id.question_photo)).setImageUrl(questionData.imageUrl,
                AskMeApplication.getInstance().getAppStore().imageLoader);
    }

    /**
     * The same serialized question is passed on, so the answer screen works from identical data.
     */
    public void onAnswerButtonPressed(View v) {
        Intent intent = new Intent(this, AnswerQuestionActivity.class);
        intent.putExtra("com.daldeza.askme.QUESTION_DATA", questionData);
        startActivity(intent);
    }

    public void onHideButtonPressed(View v) {
        PersistedHiddenQuestion hiddenQuestion = new PersistedHiddenQuestion();
        hiddenQuestion.setQuestionId(questionData.questionId);
        Realm realm = Realm.getInstance(this);
        realm.beginTransaction();
        // The row is keyed on questionId, so hiding the same question twice keeps one row.
        realm.copyToRealmOrUpdate(hiddenQuestion);
        realm.commitTransaction();
        realm.close();
        FlurryAgent.logEvent("HideQuestion");
        finish();
    }
}
