/*
 * Builds the settings screen from pref_main and keeps each bound preference's summary showing its
 * current value. One static change listener serves every bound preference: it sets the summary
 * and, for the Theme key, recreates the activity so the new theme applies. The download folder
 * preference starts a directory picker, and onActivityResult stores the chosen path. Server order
 * preferences open a custom dialog instead of the default one.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.RaltaTro.Megadede.CustomViews.ServerOrderPreference;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsFragment extends PreferenceFragmentCompat{

    /**
     * Set in onCreatePreferences so the static listener can recreate the activity; it holds the
     * activity of the fragment created last.
     */
    private static Activity activity;
    /**
     * Set to true before binding, so the listener's first Theme call, made by binding itself,
     * clears it instead of recreating the activity; later Theme changes then do recreate it.
     */
    private static boolean skipThemeReload=false;

    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            String stringValue = value.toString();

            CharSequence preferenceSummary = stringValue;

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;

                // find appropriate entry
                int prefIndex = listPreference.findIndexOfValue(stringValue);

                // For a list the summary shows the entry label, not the stored value; a value not
                // among the entries clears the summary.
                if (prefIndex >= 0) {
                    preferenceSummary = listPreference.getEntries()[prefIndex];
                }
                else preferenceSummary = null;

            }

            preference.setSummary(preferenceSummary);

            if(preference.getKey().equals("Theme")) {
                if(!skipThemeReload) activity.recreate();
                else skipThemeReload=false;
            }

            return true;
        }
    };

    private void bindListPreference(Preference pref){
        pref.setOnPreferenceChangeListener(preferenceChangeListener);
        // Calling the listener directly sets the first summary from the stored value, "0" when
        // nothing is saved yet.
        preferenceChangeListener.onPreferenceChange(pref,
                PreferenceManager.getDefaultSharedPreferences(pref
                        .getContext())
                        .getString(pref.getKey(), "0"));
    }

    private void bindMultiSelectPreference(Preference pref){
        pref.setOnPreferenceChangeListener(preferenceChangeListener);
        final Set<String> initialValue=new HashSet<>(5);
        String[] data=getActivity().getResources().getStringArray(R.array.servidores);
        // With nothing saved, every server in the servidores array counts as selected; the set's
        // toString becomes the summary.
        for(String s:data)initialValue.add(s);

        preferenceChangeListener.onPreferenceChange(pref,PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getStringSet(pref.getKey(),initialValue));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        skipThemeReload=true;
        activity=getActivity();
        addPreferencesFromResource(R.xml.pref_main);
        bindMultiSelectPreference(findPreference("servidores_soportados"));
        bindListPreference(findPreference("VideoPlayer"));
        bindListPreference(findPreference("Downloader"));
        // This binding uses up the skipThemeReload flag set above, so opening settings does not
        // recreate the activity.
        bindListPreference(findPreference("Theme"));

        final String  preferenceKey = "download_dir";

        // Falls back to the Environment.DIRECTORY_DOWNLOADS constant when no folder was chosen;
        // read once here, and both the picker's start path and the summary use this value.
        String path = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(preferenceKey, Environment.DIRECTORY_DOWNLOADS);

        findPreference(preferenceKey).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Utils utils=Utils.forActivity(getActivity());
                if(utils.hasStoragePermission()){

                    Intent i = new Intent(getActivity(), FilePickerActivity.class);

                    // Single directory selection, creating new directories allowed
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
                    i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);

                    // Configure initial directory
                    i.putExtra(FilePickerActivity.EXTRA_START_PATH, path);
                    // Request code 1 is the one onActivityResult checks for.
                    startActivityForResult(i, 1);

                }
                else utils.requestStoragePermission();
                // Returning false leaves the click unconsumed, so the preference's own click
                // handling still runs.
                return false;
            }
        });


        findPreference(preferenceKey).setSummary(path);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        if (preference instanceof ServerOrderPreference) {
            ServerOrderDialog dialogFragment =
                    ServerOrderDialog.newInstance(preference);
            dialogFragment.setTargetFragment(this, 0);
            // The tag is the support library's preference dialog tag.
            dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else super.onDisplayPreferenceDialog(preference);
    }

    /**
     * Guarda la ruta elegida en el selector de carpetas
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed result from the folder picker is handled; a cancelled picker leaves the
        // stored path unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            List<Uri> uris= com.nononsenseapps.filepicker.Utils.getSelectedFilesFromResult(data);
            // Multiple selection is off, so normally one URI arrives; if more did, the last one
            // written would stay stored.
            for (Uri uri : uris) {
                File file = com.nononsenseapps.filepicker.Utils.getFileForUri(uri);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("download_dir", file.getPath()).apply();
                final Preference mypreference = findPreference("download_dir");
                mypreference.setSummary(file.getAbsolutePath());

            }
        }
    }





}
