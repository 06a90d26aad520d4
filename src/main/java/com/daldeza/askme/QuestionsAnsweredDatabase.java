/*
 * Per-user SQLite log of answered questions, each row holding a price, its currency and a
 * timestamp in seconds; the points total is summed from it. The database is opened writable in the
 * constructor, and it must not be used after close.
 */
package com.daldeza.askme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;

class QuestionsAnsweredDatabase {
    private QuestionsAnsweredOpenHelper helper;
    private SQLiteDatabase database;
    private String dbName;
    private String userId;

    public QuestionsAnsweredDatabase(Context context, String userId) {
        this.userId = userId;
        // One file per user ID, e.g. user 42 gets questionsAnsweredDB-42.db.
        dbName = "questionsAnsweredDB-" + userId + ".db";
        helper = new QuestionsAnsweredOpenHelper(context, dbName);
        database = helper.getWritableDatabase();
    }

    private long currentTimeSeconds() {
        Calendar c = Calendar.getInstance();
        // Milliseconds are reduced by integer division, e.g. 1,700,999 ms becomes 1700 s.
        return (c.getTime().getTime() / 1000);
    }

    /**
     * A second call does nothing, because helper is already null.
     */
    public void close() {
        if (helper != null) {
            helper.close();
            database = null;
            helper = null;
        }
    }

    public void insertAnswer(float price, String currency) {
        ContentValues values = new ContentValues();
        values.put("price", price);
        values.put("currency", currency);
        values.put("timestamp", currentTimeSeconds());
        long id = database.insertWithOnConflict("questions_answered", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);

        // A failed insert is only logged; the caller gets no signal.
        if (id == -1) {
            Log.e("QuestionsAnsweredDB", "Error on inserting into Questions Answered database");
        }
    }

    public String getUserId() {
        return userId;
    }

    public int getTotalPoints() {
        // Only rows in currency POINTS are counted, and getInt turns a fractional sum into an
        // integer.
        String selection = "SELECT SUM(price) FROM questions_answered WHERE currency = 'POINTS';";
        Cursor cursor = database.rawQuery(selection, null);
        int score = 0;
        if (cursor.moveToFirst()) {
            score = cursor.getInt(0);
        }
        cursor.close();
        return score;
    }
}
