/*
 * Drives AnswerQuestionActivity's countdownView on each tick and calls its hideSubmitControls when
 * time runs out.
 */
package com.daldeza.askme;

import android.os.CountDownTimer;

import java.util.Locale;

/**
 * Writes the time left to the answer screen each tick; at the end marks the question expired and
 * hides the submit controls.
 */
class QuestionCountdownTimer extends CountDownTimer {
    private final AnswerQuestionActivity activity;

    QuestionCountdownTimer(AnswerQuestionActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Example: 3,725,400 ms is 3725 s, shown as "1:02:05 left"; hours are not wrapped into
        // days, so 26 hours shows as "26:00:00 left".
        long seconds = millisUntilFinished / 1000;
        activity.countdownView.setText(String.format(Locale.US, "%d:%02d:%02d left",
                seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    @Override
    public void onFinish() {
        activity.countdownView.setText(activity.getString(R.string.question_expired));
        activity.hideSubmitControls();
    }
}
