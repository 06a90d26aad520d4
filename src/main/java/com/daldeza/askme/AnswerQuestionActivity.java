/*
 * Lets the user answer one question by photographing the answer and uploading it. onCreate loads
 * the PendingQuestion from the intent, shows its photo and reports the question's status to the
 * server, and onResume starts the countdown of time left or marks the question expired. The
 * take-picture button creates a file and hands it to a camera app. onActivityResult then switches
 * the screen to the captured image, and the submit button scales that bitmap to at most 1000
 * pixels a side and uploads it once. answerImagePath links these steps and is saved and restored
 * with the instance state, so it survives recreation between taking the picture and showing it.
 */
package com.daldeza.askme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerQuestionActivity extends AppCompatActivity {
    // Whether the submit button was pressed.
    boolean submitting = false;

    private TextView questionText;
    private Button takePictureButton;
    private TextView cropAnswerText;
    private ImageView answerImage;
    private Button submitButton;
    TextView countdownView;
    private CountDownTimer countDownTimer;

    private String answerImagePath;

    PendingQuestion questionData;
    private TouchNetworkImageView questionPhoto;
    ProgressDialog progressDialog;
    private AskMeApi answerService;

    /**
     * Shrinks a bitmap to fit within newWidth by newHeight while keeping its aspect ratio, and
     * returns the original when it already fits or a bound is not positive. Example with 1000x1000
     * bounds: a 3000x2000 image has ratio 1.5, takes the landscape branch and becomes 1000x666. A
     * 2000x3000 image has ratio about 0.667 and becomes 666x1000. A square image takes the
     * landscape branch.
     */
    private static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        if ((newWidth < width || newHeight < height) &&
                newWidth > 0 && newHeight > 0) {
            float ratio = (float) width / height;
            if(ratio < 1) {
                // Portrait; limit image size based on new height.
                newWidth = (int) (newHeight * ratio);
            } else {
                // Landscape; limit image size based on new width.
                newHeight = (int) (newWidth / ratio);
            }
            return Bitmap.createScaledBitmap(origin, newWidth, newHeight, true);
        }
        return origin;
    }

    /**
     * Logs the server's "error" message when the response body is JSON with that field, then
     * always prints the Volley stack trace. With no network response, such as on a timeout, only
     * the stack trace is printed; a body that is not JSON adds the parse exception's trace.
     */
    private void handleError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            try {
                JSONObject data = new JSONObject(new String(response.data));
                String message = data.getString("error");
                Log.e("AnswerQuestionActivity", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        error.printStackTrace();
    }

    private void loadImage(String imageURL, ImageView view) {
        new LoadImageTask(view).execute(imageURL);
    }

    private void handleAnswerResponse(JSONObject response) {
    }

    /**
     * Switches the screen from question mode to review mode: the question text, question photo and
     * take-picture button are hidden, while the captured image, the crop hint and the submit
     * button are shown.
     */
    private void showAnswerImage() {
        setTitle(R.string.title_activity_crop_answer);
        questionText.setVisibility(View.GONE);
        questionPhoto.setVisibility(View.GONE);
        takePictureButton.setVisibility(View.GONE);
        loadImage(answerImagePath, answerImage);
        answerImage.setVisibility(View.VISIBLE);
        cropAnswerText.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // createTempFile adds a random part between prefix and suffix, so two pictures taken
        // within the same second still get distinct names of the form
        // JPEG_yyyyMMdd_HHmmss_<random>.jpg in the public Pictures directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The path is recorded before the camera runs because the camera writes into this file,
        // and onActivityResult later loads the image from this path rather than from the result
        // intent.
        answerImagePath = image.getAbsolutePath();
        return image;
    }

    private void updateCountdown() {
        // Both times are in seconds: now is epoch seconds and createdAt is subtracted from it.
        // Example: timeLeftSeconds 600, with the question created 120 s ago, leaves 480 s, which
        // gives a timer of 480000 ms ticking every 1000 ms.
        long now = System.currentTimeMillis() / 1000;
        // Compute the exact number of seconds remaining.
        long secondsRemaining = questionData.timeLeftSeconds -
                (now - questionData.createdAt);
        // At zero or below the question is expired. The label says so and the capture and submit
        // buttons are hidden, whether or not a timer is still running.
        if(secondsRemaining <= 0) {
            countdownView.setText(getString(R.string.question_expired));
            // Hide the submit and take picture buttons.
            hideSubmitControls();
            return;
        }

        // Only start displaying the countdown if it hasn't been started yet.
        if(countDownTimer != null) {
            return;
        }
        // The timer counts in milliseconds, hence the factor of 1000, and onDestroy cancels it.
        countDownTimer = new QuestionCountdownTimer(this, 1000 * secondsRemaining, 1000);
        countDownTimer.start();
    }

    /**
     * Package-private and final, so other classes in the package can call it. It hides only the
     * two action buttons and leaves the photo and countdown visible.
     */
    final void hideSubmitControls() {
        takePictureButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
    }

    private void initAnswerService() {
        // Sent once from onCreate, so it is repeated whenever the activity is recreated; errors go
        // to handleError.
        answerService.updateQuestionStatus(questionData.questionId,
                this::handleAnswerResponse, this::handleError);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the user cancelling the camera, leaves the question view
        // unchanged. The data intent is ignored, and the image is read from answerImagePath.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            showAnswerImage();
        }
    }

    /**
     * Request code shared by startActivityForResult and the check in onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_question);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        questionText = (TextView) findViewById(R.id.answer_question_para);
        takePictureButton = (Button) findViewById(R.id.button_take_picture);
        cropAnswerText = (TextView) findViewById(R.id.crop_answer_para);
        answerImage = (ImageView) findViewById(R.id.answer_image_view);
        submitButton = (Button) findViewById(R.id.submit_answer_button);
        countdownView = (TextView) findViewById(R.id.countdown_timer);

        if(toolbar != null) {
            setSupportActionBar(toolbar);
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The activity is both context and tag; onDestroy cancels requests using this same
        // object.
        answerService = AskMeApplication.getInstance().createRequestHelper(this, this);

        Intent intent = getIntent();
        // The caller must supply this extra, because the lines below read questionData without a
        // null check.
        questionData = (PendingQuestion) intent.getSerializableExtra("com.daldeza.askme.QUESTION_DATA");

        questionPhoto = (TouchNetworkImageView) findViewById(R.id.question_photo);
        questionPhoto.setImageResource(android.R.color.transparent);
        // The photo loads through the application's shared image loader, and the transparent
        // resource set first keeps the view empty until then.
        questionPhoto.setImageUrl(questionData.imageUrl, ((AskMeApplication) getApplicationContext()).getAppStore().imageLoader);

        initAnswerService();

        Map<String, String> eventArgs = new HashMap<>();
        eventArgs.put("questionURL", questionData.imageUrl);
        // imageUrl and subject are sent as event parameters; subject must be non-null because it
        // is lowercased here.
        eventArgs.put("subject", questionData.subject.toLowerCase());
        FlurryAgent.logEvent("AnswerQuestion", eventArgs);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel ongoing Volley requests.
        AskMeApi.cancelRequests(this);
        // The timer is null when the question was already expired on resume, or when onResume
        // never ran.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        answerImagePath = state.getString("answerImagePath");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the countdown, or mark the question as expired.
        updateCountdown();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Stored under the same key that onRestoreInstanceState reads; null is stored when no
        // picture has been started.
        state.putString("answerImagePath", answerImagePath);
        super.onSaveInstanceState(state);
    }

    public void onSubmitAnswerButtonPressed(View v) {
        if(submitting) {
            Log.d("AnswerQuestionActivity", "Multiple clicks detected, cancelling");
            // Don't spam the server if the user clicked the button multiple times.
            return;
        }
        // The photo is decoded off the main thread; until it shows there is nothing to upload.
        if (!(answerImage.getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        // submitting is set only after the image check, so a press made before the image shows
        // leaves the button usable.
        submitting = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Uploading answer...");
        // The user can't dismiss the dialog, and the activity keeps the reference in
        // progressDialog.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        BitmapDrawable image = (BitmapDrawable) answerImage.getDrawable();

        // Scale down the image to make the file smaller and save on bandwidth.
        // Set image bounds to 1000x1000.
        Bitmap scaledImage = scaleBitmap(image.getBitmap(), 1000, 1000);

        AnswerUploadListener listener = new AnswerUploadListener(this);
        // The scaled bitmap is uploaded, not the file at answerImagePath, and the outcome is
        // reported to the AnswerUploadListener built with this activity.
        answerService.uploadAnswerImage(scaledImage, questionData.questionId, this, listener);

        FlurryAgent.logEvent("SubmitAnswerPressed");
    }

    public void onTakePictureButtonPressed(View v) {
        FlurryAgent.logEvent("TakePicturePressed");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent, the press does nothing beyond logging the
        // analytics event.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera write its full-size photo into the file instead of
                // returning a small thumbnail in the result.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                Log.e("AnswerQuestionActivity", "Error: unable to create answer image file");
            }
        }
    }
}
