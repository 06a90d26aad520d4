/*
 * Opens a named SQLite database at schema version 1. When the file is first created, it builds the
 * questions_answered table with an autoincrement _id and price, currency and timestamp columns.
 */
package com.daldeza.askme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class QuestionsAnsweredOpenHelper extends SQLiteOpenHelper {

    public QuestionsAnsweredOpenHelper(Context context, String name) {
        // A null factory selects the default cursor factory.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d("QADB.AskMeDB", "Creating Questions Answered table");

        database.execSQL("CREATE TABLE questions_answered " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "price NUMERIC, " +
                "currency TEXT, " +
                "timestamp INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
