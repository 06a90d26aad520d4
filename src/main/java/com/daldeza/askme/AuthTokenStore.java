/*
 * Routes all of the app's reads and writes of the signed-in account through static calls to
 * AccountManager. Being signed in means a token is stored, not merely that an account exists, so
 * hasAccount and isLoggedIn differ when an account has no "authtoken" value. SignUpActivity calls
 * storeAccount once the server has created the user.
 */
package com.daldeza.askme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the signed-in account in AccountManager, with the server's token as its user data
 * "authtoken". The app uses the first account of its type.
 */
class AuthTokenStore {
    // As in res/xml/authenticator.xml.
    static final String ACCOUNT_TYPE = "com.daldeza.askme";

    static Account getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        // Null when no account of this type exists; when there are several, whichever
        // AccountManager lists first is used.
        return accounts.length > 0 ? accounts[0] : null;
    }

    static boolean hasAccount(Context context) {
        return getAccount(context) != null;
    }

    static boolean isLoggedIn(Context context) {
        return getStoredValue(context, "authtoken") != null;
    }

    static String getStoredValue(Context context, String key) {
        Account account = getAccount(context);
        // Null both when there is no account and when the key was never set on it.
        return account == null ? null : AccountManager.get(context).getUserData(account, key);
    }

    static Account storeAccount(Context context, String name, String token) {
        AccountManager manager = AccountManager.get(context);
        Account account = new Account(name, ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("authtoken", token);
        // addAccountExplicitly returns false when an account with this name and type already
        // exists, so the token is written onto that account instead; no password is ever kept.
        if (!manager.addAccountExplicitly(account, null, userData)) {
            manager.setUserData(account, "authtoken", token);
        }
        return account;
    }
}
