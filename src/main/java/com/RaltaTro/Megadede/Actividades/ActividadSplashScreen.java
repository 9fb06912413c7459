package com.RaltaTro.Megadede.Actividades;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.RaltaTro.Megadede.Elementos.UserData;

/**
 * Launcher. Opens the main screen when auto-login is on and an account is saved, otherwise the
 * login screen, and closes. The next screen starts it again with "animateOut" to play its exit on
 * top of it; that instance closes at once.
 */
public class ActividadSplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().hasExtra("animateOut")) {
            boolean autologin = getSharedPreferences("Login", MODE_PRIVATE).getBoolean("autologin", false);
            Intent next = new Intent(this, autologin && UserData.getSaved() != null ? ActividadPrincipal.class : ActividadLogin.class);
            next.putExtra("fromSplash", true);
            startActivity(next);
        }
        finish();
    }
}
