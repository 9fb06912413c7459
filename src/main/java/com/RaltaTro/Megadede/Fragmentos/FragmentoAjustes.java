/*
 * Shows the settings screen from R.xml.pref_main and keeps each bound preference's summary in step
 * with its stored value through one shared static change listener. onCreatePreferences binds the
 * server set and two list preferences, calling the listener once with each stored value to fill
 * the summaries. It also wires the download folder preference to a file picker, whose result
 * onActivityResult stores under "download_dir". The static fields actividad and first are shared
 * with that listener: the first Theme call after creation passes quietly, and later Theme changes
 * recreate the activity.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.RaltaTro.Megadede.CustomViews.ServerOrderPreference;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class FragmentoAjustes extends PreferenceFragmentCompat
{
    private static Activity actividad;
    private static boolean first;
    @Override
    public void onCreatePreferences(Bundle savedInstanceState,
                                    String nombre_key)
    {
        // Must be reset before the Theme binding below, or that initial call would recreate the
        // activity straight away.
        this.first = true;
        actividad = getActivity();
        addPreferencesFromResource(R.xml.pref_main);
        bindServerListToValues(findPreference("servidores_soportados"));
        bindPlayerToValue(findPreference("VideoPlayer"));
        bindPlayerToValue(findPreference("Theme"));

        // Read once when the screen is built, so the picker starts here even after a new folder is
        // chosen in this session. Unset, it falls back to Environment.DIRECTORY_DOWNLOADS, a bare
        // folder name rather than a full path.
        final String path = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("download_dir", Environment.DIRECTORY_DOWNLOADS);
        findPreference("download_dir").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {

                // Without the permission the picker does not open; it can only open on a later
                // tap, once the permission is held.
                if (Utils.with(getActivity()).hasStoragePermissions()) {
                    Intent i = new Intent(getActivity(), FilePickerActivity.class);
                    i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                    i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                    i.putExtra("nononsense.intent.MODE", 1);
                    i.putExtra("nononsense.intent.START_PATH", path);
                    // Request code 1 is what onActivityResult checks for.
                    startActivityForResult(i, 1);
                }
                else {
                    Utils.with(getActivity()).verifyStoragePermissions();
                }

                return false;
            }
        });

        findPreference("download_dir").setSummary(path);
    }

    private void bindServerListToValues(Preference preference)
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // When nothing is stored, every entry of R.array.servidores counts as selected.
        HashSet<String> set = new HashSet<>(5);
        String[] servers = getActivity().getResources().getStringArray(R.array.servidores);
        for (String s : servers) {
            set.add(s);
        }

        // Called directly so the summary shows at once; for a preference that is not a
        // ListPreference the summary is the set's toString text, such as "[a, b]".
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager .getDefaultSharedPreferences(preference.getContext()) .getStringSet(preference.getKey(), set));
    }

    private void bindPlayerToValue(Preference preference)
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // An unset value reads as "0".
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "0"));
    }

    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            String stringValue = value.toString();
            if (preference instanceof ListPreference)
            {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                // A value missing from the entries gives index -1, which clears the summary.
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
            } else {
                preference.setSummary(stringValue);
            }
            // The direct calls made while binding also pass through here, which is why first is
            // needed.
            if (preference.getKey().equals("Theme")) {
                if (!first) {
                    actividad.recreate();
                }
                else {
                    first = false;
                }
            }

            if (preference.getKey().equals("ordenar_enlaces_servidor")) {
            }

            // Returning true lets the new value be saved.
            return true;
        }
    };
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            final List<Uri> files = com.nononsenseapps.filepicker.Utils.getSelectedFilesFromResult(data);
            // Multiple selection is turned off, so one Uri is expected; were there several, the
            // last would win.
            for (Uri uri: files)
            {
                File file = com.nononsenseapps.filepicker.Utils.getFileForUri(uri);

                // The stored value is getPath, while the summary shows getAbsolutePath.
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit().putString("download_dir", file.getPath()).apply();

                findPreference("download_dir").setSummary(file.getAbsolutePath());
            }
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference)
    {
        if (preference instanceof ServerOrderPreference)
        {
            // Create a new instance of ServerOrderPreferenceDialog for the related Preference
            final DialogFragment f = ServerOrderPreferenceDialog.newInstance(preference);
            // Setting the target lets the dialog reach this fragment.
            f.setTargetFragment(this, 0);
            // Uses the same tag as the support library's own preference dialogs.
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        }
        else
        {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
