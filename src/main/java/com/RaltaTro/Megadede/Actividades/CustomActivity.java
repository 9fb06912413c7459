package com.RaltaTro.Megadede.Actividades;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.RaltaTro.Megadede.R;

/**
 * Base of the app's screens: applies the "Theme" preference ("1" dark, otherwise light) before the
 * views are created. SettingsFragment recreates the activity when the preference changes.
 */
public class CustomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if ("1".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("Theme", "0")))
            setTheme(R.style.AppTheme_Dark);
        else
            setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }
}
