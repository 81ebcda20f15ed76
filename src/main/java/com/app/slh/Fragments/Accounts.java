/*
 * Each time the view is created, this reads the saved username and login expiry from the default
 * shared preferences. An empty username or an expired token shows "not logged in" and hides the
 * expiry line. Otherwise it shows the username and the expiry as date and time. createOptionsMenu
 * adds no items.
 */
package com.app.slh.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.slh.R;
import com.app.slh.services.SyncService;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the Sync account this device is logged in with, from the login SyncFragment saves.
 */
public class Accounts extends Fragment implements INavDrawerFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.accounts, container, false);
        TextView accountName = (TextView) layout.findViewById(R.id.account_name);
        TextView accountExpiration = (TextView) layout.findViewById(R.id.account_expiration);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String username = prefs.getString("username", "");
        // Either check alone counts as logged out, so a stored name with an expired token is not
        // shown.
        if (username.length() == 0 || SyncService.isTokenExpired(getActivity().getApplicationContext())) {
            accountName.setText(R.string.not_logged_in);
            accountExpiration.setVisibility(View.GONE);
        } else {
            accountName.setText(getString(R.string.logged_in_as, username));
            // A missing value reads as 0, which is the start of the Unix epoch; the key is read
            // exactly as written.
            Date expiration = new Date(prefs.getLong("expriationDate", 0L));
            accountExpiration.setText(getString(R.string.login_valid_until,
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(expiration)));
        }
        return layout;
    }

    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean isLightTheme) {
    }
}
