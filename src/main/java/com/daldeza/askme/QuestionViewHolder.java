/*
 * Holds the views of one question card and reacts to taps on it. The adapter fills the views and
 * the question field on each bind. A tap then either opens the question detail screen or, when the
 * card's locked label is showing, opens a dialog saying that more points are needed.
 */
package com.daldeza.askme;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    CardView cardView;
    TextView subjectText;
    TextView timeLeftText;
    TextView priceText;
    NetworkImageView photoView;
    TextView lockedText;
    /**
     * Set by the adapter on every bind, and sent as an intent extra when the card is tapped.
     */
    PendingQuestion question;

    QuestionViewHolder(View v) {
        super(v);
        cardView = (CardView) v.findViewById(R.id.cardview);
        subjectText = (TextView) v.findViewById(R.id.question_subject);
        timeLeftText = (TextView) v.findViewById(R.id.question_timeleft);
        priceText = (TextView) v.findViewById(R.id.question_price);
        photoView = (NetworkImageView) v.findViewById(R.id.question_photo);
        lockedText = (TextView) v.findViewById(R.id.question_locked);

        v.setOnClickListener(this);
    }

    /**
     * Shared by DismissDialogListener; the pressed button is ignored.
     */
    static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The lock state is read from the label's visibility, which onBindViewHolder sets from the
        // question's currency and the last test status.
        if (lockedText.getVisibility() == View.GONE) {
            Intent intent = new Intent(v.getContext(), QuestionDetailActivity.class);
            intent.putExtra("com.daldeza.askme.QUESTION_DATA", question);
            v.getContext().startActivity(intent);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(v.getContext()).create();
            dialog.setTitle("More Points Needed");
            dialog.setMessage("You need at least 300 points to access paid questions.");
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", DismissDialogListener.getInstance());
            dialog.show();
        }
    }
}
