/*
 * Shows the settings screen from an XML preference resource and handles clicks on its
 * informational items: the privacy page, sharing, email contact, a store search, launching an
 * external app and the license. Clicks on the two grant preferences are not handled here; they go
 * to the host activity, which must implement OnPreferenceClickListener, and are rewired on attach
 * and cleared on detach. A shared-preference listener, registered in onCreate and removed in
 * onDestroy, keeps three switches in step with their stored values.
 */
package com.zenrotro.touchtask.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.zenrotro.touchtask.R;

/**
 * Preference fragment
 */
public class SettingsFragment extends PreferenceFragment
        implements OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Optional items that may be absent from the preference resource, hence the null checks
     * wherever they are used.
     */
    private Preference grantPrimaryPref;
    private Preference grantSdcardPref;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (grantSdcardPref != null)
            grantSdcardPref.setOnPreferenceClickListener((OnPreferenceClickListener) context);
        if (grantPrimaryPref != null)
            grantPrimaryPref.setOnPreferenceClickListener((OnPreferenceClickListener) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource must define share, contact, other_apps, tasker, privacy and license, since
        // their lookups below are used without a null check.
        addPreferencesFromResource(R.xml.settings);
        // Get a reference to the preferences and set a listener
        findPreference("share").setOnPreferenceClickListener(this);
        findPreference("contact").setOnPreferenceClickListener(this);
        findPreference("other_apps").setOnPreferenceClickListener(this);
        findPreference("tasker").setOnPreferenceClickListener(this);
        findPreference("privacy").setOnPreferenceClickListener(this);
        findPreference("license").setOnPreferenceClickListener(this);
        grantPrimaryPref = findPreference("grant_primary");
        if (grantPrimaryPref != null)
            grantPrimaryPref.setOnPreferenceClickListener((OnPreferenceClickListener) getActivity());
        grantSdcardPref = findPreference("grant_sdcard");
        if (grantSdcardPref != null)
            grantSdcardPref.setOnPreferenceClickListener((OnPreferenceClickListener) getActivity());
        // Paired with the unregister in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop listening for preference changes
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the host listeners so the preferences hold no reference to the detached activity.
        if (grantPrimaryPref != null)
            grantPrimaryPref.setOnPreferenceClickListener(null);
        if (grantSdcardPref != null)
            grantSdcardPref.setOnPreferenceClickListener(null);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean onPreferenceClick(Preference preference) {
        // Cases with an explicit return true report the click as handled; those ending in break
        // fall through to return false.
        String key = preference.getKey();

        switch (key) {
            case "privacy": {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://policy.example/privacy.html"));
                // Any exception, not only a missing viewer, ends in a toast.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.no_app_found,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "share": {
                // Plain-text share through a chooser, with the app name in the subject.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String title = getActivity().getResources().getString(R.string.share_pref_title);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title + " " + getActivity().getResources().getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.touchtask");
                // The flags keep the share screen out of the activity history.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(shareIntent, title));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_app_found,
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case "contact": {
                // A mailto SENDTO intent limits the chooser to email apps.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.send_with)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_app_found,
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case "other_apps":
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
                        .parse("market://search?q=pub:Example Developer"));
                goToMarket.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Checks that some app can handle the intent before starting it, rather than
                // catching a failure.
                if (getActivity().getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
                    startActivity(goToMarket);
                } else {
                    Toast.makeText(getActivity(), R.string.no_app_found,
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            case "tasker":
                PackageManager pm = getActivity().getPackageManager();
                try {
                    // Tries two package names in turn and launches the first one installed, in a
                    // new task; if neither is installed, or anything fails, a toast is shown.
                    Intent intent = pm.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
                    if (intent == null)
                        intent = pm.getLaunchIntentForPackage("net.dinglisch.android.tasker");
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.no_app_found,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.no_app_found,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case "license":
                // Shows a message dialog with the license title and text.
                MessageDialogFragment mdf = MessageDialogFragment.newInstance(R.string.license, R.string.lic_msg);
                mdf.show(getFragmentManager(), "LicenseDialog");
                break;
        }
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // When one of these three stored values changes, the matching switch reloads it, with true
        // as the default; other keys are ignored.
        switch (key) {
            case "listen_click":
            case "listen_change":
            case "listen_key":
                SwitchPreference switchPref = (SwitchPreference) findPreference(key);
                switchPref.setChecked(sharedPreferences.getBoolean(key, true));
                break;
        }
    }

    /**
     * Deprecated Activity variant; it repeats the same rewiring so that it also happens where only
     * this callback is invoked.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (grantSdcardPref != null)
            grantSdcardPref.setOnPreferenceClickListener((OnPreferenceClickListener) activity);
        if (grantPrimaryPref != null)
            grantPrimaryPref.setOnPreferenceClickListener((OnPreferenceClickListener) activity);
    }
}
