/*
 * Receives the answer upload's reply on the main thread and drives AnswerQuestionActivity from it,
 * reading and writing that activity's progressDialog, questionData and submitting fields. The same
 * object is passed as both listeners, so exactly one of its two methods runs per upload.
 */
package com.daldeza.askme;

import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import io.realm.Realm;

import org.json.JSONObject;

/**
 * The upload's outcome. On success the answer is recorded (Realm, so timelines leave the question
 * out, and the account's database, which counts points) and AnswerDoneActivity follows; on failure
 * the user is told and may submit again.
 */
class AnswerUploadListener implements Response.Listener<JSONObject>, Response.ErrorListener {
    private final AnswerQuestionActivity activity;

    AnswerUploadListener(AnswerQuestionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        // The dialog shown during the upload is dismissed first, before the activity is finished
        // below.
        activity.progressDialog.dismiss();
        PendingQuestion question = activity.questionData;

        // copyToRealmOrUpdate is keyed on questionId, so a second success for the same question
        // overwrites the row instead of adding one.
        PersistedAnswer answer = new PersistedAnswer();
        answer.setQuestionId(question.questionId);
        Realm realm = Realm.getInstance(activity);
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(answer);
        realm.commitTransaction();
        realm.close();

        // Uploads need a signed-in user, so the account's database exists.
        AskMeApplication.getInstance().getAccountStore().insertAnswer(question.price, question.currency);
        FlurryAgent.logEvent("AnswerUploaded");

        // The same serialized question goes on to the done screen; finish() takes the answer
        // screen off the back stack.
        Intent intent = new Intent(activity, AnswerDoneActivity.class);
        intent.putExtra("com.daldeza.askme.QUESTION_DATA", question);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.progressDialog.dismiss();
        // Clearing this flag lets the activity accept another submit after the error toast.
        activity.submitting = false;
        Toast.makeText(activity, AskMeApi.errorMessage(activity, error), Toast.LENGTH_LONG).show();
    }
}
