/*
 * Wraps one SharedPreferences file behind string reads and writes; ProfileFragment reads the
 * balance from it, and WithdrawBalanceActivity writes it.
 */
package com.daldeza.askme;

import android.content.SharedPreferences;

/**
 * One account's profile values, such as its balance, kept as strings.
 */
class ProfilePreferences {
    private final SharedPreferences preferences;

    ProfilePreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    void putString(String key, String value) {
        // apply() writes to disk in the background, but getString sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }
}
