/*
 * Fills a read-only account screen from the shared Session, setting each listed preference's
 * summary to the matching customer value. Each row pairs a preference key string resource with
 * either plain text or a string resource, as with the email notification flag shown as on or off.
 * Values are read from Session each time the view is created, so reopening the page shows current
 * data.
 */
package com.dralenia.android.tasystem.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.communication.Session;

/**
 * This preference fragment shows all customer's information (read only)
 */
public class AccountInfoPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.main_account_info_pref, rootKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Session session = Session.getInstance();
        // Order here does not matter; each entry is matched to its preference by key.
        InfoMap[] infoMaps = {
                new InfoMap(R.string.pref_account_name, session.getCustomerFullName()),
                new InfoMap(R.string.pref_account_email, session.getCustomerEmail()),
                new InfoMap(R.string.pref_account_organization, session.getCustomerOrganizationName()),
                new InfoMap(R.string.pref_account_department, session.getCustomerDepartment()),
                new InfoMap(R.string.pref_account_time_zone, session.getCustomerTimeZoneId()),
                new InfoMap(R.string.pref_account_email_notification, session.isCustomerReceiveEmailNotification() ? R.string.settings_on : R.string.settings_off),
        };

        for (InfoMap infoMap : infoMaps) {
            // Rows whose key is not in the XML are skipped.
            Preference pref = findPreference(getString(infoMap.keyResId));
            if (pref != null) {
                // Zero means no resource was given, since Android resource ids are never 0, so the
                // plain text is used instead.
                if (infoMap.valueResId != 0) {
                    pref.setSummary(infoMap.valueResId);
                } else {
                    pref.setSummary(infoMap.value);
                }
            }
        }

        return view;
    }


    /**
     * Holds one row; exactly one of valueResId and value is used, chosen by which constructor
     * built it.
     */
    private static class InfoMap {
        int keyResId;
        int valueResId;
        String value;

        public InfoMap(int keyResId, String value) {
            this.keyResId = keyResId;
            this.valueResId = 0;
            this.value = value;
        }

        public InfoMap(int keyResId, int valueResId) {
            this.keyResId = keyResId;
            this.valueResId = valueResId;
            this.value = null;
        }
    }

}
