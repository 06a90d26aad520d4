/*
 * Runs BitmapFactory.decodeFile on the AsyncTask worker thread, then sets the resulting bitmap on
 * the ImageView back on the main thread.
 */
package com.daldeza.askme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Decodes a photo file off the main thread, then shows it in the view.
 */
class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView view;

    LoadImageTask(ImageView view) {
        this.view = view;
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        // Only the first path is used; decodeFile returns null for a file it cannot read, and the
        // view then shows no image.
        return BitmapFactory.decodeFile(paths[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        view.setImageBitmap(bitmap);
    }
}
