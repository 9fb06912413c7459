package com.RaltaTro.Megadede.CustomViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Server order entry of pref_main. It keeps no value of its own: SettingsFragment opens it as a
 * ServerOrderDialog, which saves each server's position under the server's name.
 */
public class ServerOrderPreference extends DialogPreference {

    public ServerOrderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
