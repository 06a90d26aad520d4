/*
 * Process-wide holder for shared services. onCreate sets up crash reporting and analytics, stores
 * the instance for getInstance, and creates the single Volley queue and AppStore that every
 * AskMeApi helper made here shares. Profile preferences and the answered-questions database are
 * tied to the signed-in account and are null when there is none. getInstance returns null until
 * onCreate has run.
 */
package com.daldeza.askme;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

public class AskMeApplication extends Application {
    // Reference to the application instance.
    private static AskMeApplication instance = null;

    private AppStore appStore;

    // Used to make API calls to the Ask.me server.
    private RequestQueue volleyQueue;

    private QuestionsAnsweredDatabase accountStore;

    public static AskMeApplication getInstance() {
        return instance;
    }

    /**
     * The tag lets a caller cancel its own requests later; AnswerQuestionActivity passes itself
     * here and cancels with itself in onDestroy.
     */
    public AskMeApi createRequestHelper(Context ctx, Object tag) {
        return new AskMeApi(volleyQueue, ctx, tag);
    }

    public RequestQueue getVolleyQueue() {
        return volleyQueue;
    }

    public AppStore getAppStore() {
        return appStore;
    }

    public AskMeApi createNetworkHelper() {
        // Uses the application (instead of an activity) as the Context and sets no tag.
        return new AskMeApi(volleyQueue, this, null);
    }

    public ProfilePreferences getProfilePrefs() {
        ProfilePreferences prefs = null;
        if(AuthTokenStore.hasAccount(this)) {
            Account account = AuthTokenStore.getAccount(this);
            // Each account gets its own preferences file named "profile" plus the account name;
            // for example, account "user1" uses "profileuser1".
            prefs = new ProfilePreferences(PreferencesStore.getPreferences(this, "profile" + account.name));
        }
        return prefs;
    }

    /**
     * Synchronized, so concurrent callers cannot open or close the store at the same time. The
     * store is reopened when the signed-in account differs from its user id, so a store for "u1"
     * is closed and replaced when "u2" signs in. Once no account remains, the store is closed and
     * dropped.
     */
    public synchronized QuestionsAnsweredDatabase getAccountStore() {
        if(AuthTokenStore.hasAccount(this)) {
            Account account = AuthTokenStore.getAccount(this);
            if (accountStore == null || !accountStore.getUserId().equals(account.name)) {
                if (accountStore != null) {
                    accountStore.close();
                }
                accountStore = new QuestionsAnsweredDatabase(this, account.name);
            }
        } else if(accountStore != null) {
            accountStore.close();
            accountStore = null;
        }
        return accountStore;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize Crashlytics for bug reporting.
        Fabric.with(this, new Crashlytics());

        // Application.onCreate runs before any activity or service is created, so the services and
        // activities shown can rely on getInstance returning this.
        instance = this;

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "FLURRY_API_KEY_PLACEHOLDER");

        volleyQueue = Volley.newRequestQueue(this);
        appStore = new AppStore(getApplicationContext());
    }
}
