package com.RaltaTro.Megadede.Actividades;

import android.app.Activity;

import com.RaltaTro.Megadede.Elementos.Update;

/**
 * Receives the remote update and config document that RemoteConfigLoader fetched; null when the
 * fetch failed.
 */
public interface UpdateCallback {
    Activity getActivity();

    void onUpdateLoaded(Update update);
}
