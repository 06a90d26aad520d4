/*
 * Plugs the app's account type into Android's AccountManager. When the system asks to add an
 * account, addAccount hands back an Intent for SignUpActivity that carries the caller's response
 * object, so the sign-up screen can report the new account once the server has created it.
 * getAuthToken answers at once from the "authtoken" user data that AuthTokenStore keeps on the
 * account. The remaining requests are declined or answered with null, and no feature is ever
 * reported as present.
 */
package com.daldeza.askme;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lets the system add an account of the app's type, by signing up, and hands out its stored token.
 */
class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Used both to build the sign-up Intent and to reach AccountManager for the stored token.
     */
    private final Context context;

    AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        // Returning KEY_INTENT instead of an account tells AccountManager to launch this screen;
        // the response travels as an extra so SignUpActivity can call onResult with the account it
        // created.
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        // No request goes to the server: the token is read straight from the account's user data,
        // so it is null when none was stored.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN,
                AccountManager.get(context).getUserData(account, "authtoken"));
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    /**
     * Every features check answers false, whatever features are asked about.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
