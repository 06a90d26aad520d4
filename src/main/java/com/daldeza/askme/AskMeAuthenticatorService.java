/*
 * Hands the Android account framework the binder of an AccountAuthenticator, building a new
 * authenticator on each bind.
 */
package com.daldeza.askme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AskMeAuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
