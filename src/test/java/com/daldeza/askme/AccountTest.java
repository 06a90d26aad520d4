/*
 * Robolectric tests of signing up and withdrawing, each against a fresh AskMeServer started in
 * setUp and stopped in tearDown. profile() and submit() drive the screens, and idleUntil waits on
 * the main looper for the app's network replies. TestSupport.call sets up and checks server state
 * directly.
 */
package com.daldeza.askme;

import static com.daldeza.askme.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.*;
import android.view.*;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import server.AskMeServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AskMeServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens MainActivity with ACTION_SHOW_PROFILE, then polls the main looper until the withdraw
     * button can be found, so callers can read profile views at once.
     */
    private MainActivity profile() throws Exception {
        var intent = new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_SHOW_PROFILE);
        var main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil(() -> main.findViewById(R.id.withdraw_button) != null);
        return main;
    }

    // Fills in a valid name, password or email, presses the button.
    private static Activity submit(Class<? extends Activity> type, Intent intent, int... fields) {
        var activity = Robolectric.buildActivity(type, intent).setup().get();
        TextView field = null;
        for (int id : fields) {
            (field = activity.findViewById(id)).setText("a@b.co");
        }
        ((ViewGroup) field.getParent()).getChildAt(2).performClick();
        return activity;
    }

    @Test
    public void signUpFromProfile() throws Exception {
        var main = profile();
        // The app starts signed out, so the withdraw button is gone.
        assertEquals(View.GONE, main.findViewById(R.id.withdraw_button).getVisibility());
        main.findViewById(R.id.sign_up_button).performClick();
        var intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SignUpActivity.class, shadowOf(intent).getIntentClass());

        var signUp = submit(SignUpActivity.class, intent, R.id.username, R.id.password);
        // Finishing shows that the server accepted the new user.
        idleUntil(signUp::isFinishing);
        var m = AccountManager.get(app);
        var token = m.getUserData(m.getAccountsByType(AuthTokenStore.ACCOUNT_TYPE)[0], "authtoken");
        // The token saved as the account's authtoken user data is accepted by the server, which
        // reports a new user's test status as not_taken.
        assertEquals("not_taken", call("expert_test_status", null, token).getString("test_status"));

        var refused = submit(SignUpActivity.class, intent, R.id.username, R.id.password);
        idleUntil(() -> "Username already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());

        // Called with every argument null, the authenticator's addAccount still answers with a
        // KEY_INTENT that opens sign-up.
        intent = new AccountAuthenticator(app).addAccount(null, null, null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SignUpActivity.class, shadowOf(intent).getIntentClass());
    }

    @Test
    public void withdrawFromFifteenDollars() throws Exception {
        var token = signIn("bob");
        // Gives bob an accepted $15 USD answer through the admin routes before the local balance
        // is set to match it.
        var q = call("admin/questions", "{\"subject\":\"x\",\"currency\":\"USD\",\"price\":15,\"time_left_seconds\":60}", null);
        var answer = call("questions/" + q.getInt("id") + "/answers", "{\"image\":\"AA==\"}", token);
        call("admin/answers/" + answer.getInt("answer_id") + "/accept", "{}", null);
        var prefs = AskMeApplication.getInstance().getProfilePrefs();
        var key = app.getString(R.string.balance_prefs_key);
        prefs.putString(key, "15.00");

        var main = profile();
        assertEquals("Balance: $15.00", ((TextView) main.findViewById(R.id.balance_text)).getText().toString());
        var withdraw = main.findViewById(R.id.withdraw_button);
        withdraw.performClick();
        var intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WithdrawBalanceActivity.class, shadowOf(intent).getIntentClass());
        assertEquals("15.00", intent.getStringExtra("com.daldeza.askme.CURRENT_BALANCE"));
        var activity = submit(WithdrawBalanceActivity.class, intent, R.id.paypal_email);
        idleUntil(activity::isFinishing);
        // A finished withdrawal leaves the stored balance at 0.00.
        assertEquals("0.00", prefs.getString(key, null));

        // One cent under 15.00 starts no activity and shows the Insufficient Balance dialog
        // instead, so 15.00 is the lowest balance that opens the withdraw screen.
        prefs.putString(key, "14.99");
        withdraw.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        var title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals("Insufficient Balance", title.getText().toString());

        var shown = ShadowDialog.getLatestDialog();
        // With the account removed, a click shows a dialog other than the insufficient-balance
        // one.
        AccountManager.get(app).removeAccountExplicitly(AuthTokenStore.getAccount(app));
        withdraw.performClick();
        assertNotSame(shown, ShadowDialog.getLatestDialog());
    }
}
