/*
 * Opens a preferences file with MODE_PRIVATE, so only this app can read it; the same name always
 * returns the same file.
 */
package com.daldeza.askme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens a private preferences file by name.
 */
class PreferencesStore {
    static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
