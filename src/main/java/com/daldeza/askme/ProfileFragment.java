/*
 * Inflates the profile layout and, each time it resumes, sets which controls show from whether
 * AskMeApplication has profile preferences. The balance comes from those preferences, not from the
 * server.
 */
package com.daldeza.askme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The Profile tab. Signed in, it shows the stored balance and offers a withdrawal; signed out, it
 * offers sign-up. Its buttons call MainActivity's handlers.
 */
public class ProfileFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * Runs on every return to the tab's activity, so a sign-up or withdrawal made meanwhile shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        TextView balanceText = (TextView) view.findViewById(R.id.balance_text);
        ProfilePreferences prefs = AskMeApplication.getInstance().getProfilePrefs();
        // Being signed in is judged from the profile preferences being present, not from
        // AuthTokenStore.
        boolean signedIn = prefs != null;
        if (signedIn) {
            balanceText.setText(getString(R.string.balance,
                    prefs.getString(getString(R.string.balance_prefs_key), "0.00")));
        }
        // Visibility is set both ways on every resume, so the tab comes out right whichever way
        // the state changed.
        balanceText.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.withdraw_button).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.sign_up_button).setVisibility(signedIn ? View.GONE : View.VISIBLE);
    }
}
