package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import com.RaltaTro.Megadede.Actividades.ActividadLogin;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;

import org.robolectric.Robolectric;

/** Logs in through the app's own login screen and captcha dialog, as a person would. */
final class Session {
    static final String EMAIL = "ana@example.com", PASSWORD = "ana12345";

    private Session() {
    }

    static ActividadLogin openLogin() {
        ActividadLogin login = Robolectric.buildActivity(ActividadLogin.class).setup().get();
        waitUntil(() -> login.findViewById(R.id.tv_register_4).isEnabled());
        return login;
    }

    /** Fills the form and opens the captcha dialog; the terms were accepted before. */
    static DialogFragment submit(ActividadLogin login, String user, String password, boolean autologin) {
        ((EditText) login.findViewById(R.id.ET_Username)).setText(user);
        ((EditText) login.findViewById(R.id.ET_Password)).setText(password);
        ((CheckBox) login.findViewById(R.id.auto_login)).setChecked(autologin);
        login.findViewById(R.id.btlogin).performClick();
        return captchaDialog(login);
    }

    static DialogFragment captchaDialog(ActividadLogin login) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("fr_captcha");
        waitUntil(() -> ((ImageView) dialog.getDialog().findViewById(R.id.iv_captcha)).getDrawable() != null);
        return dialog;
    }

    static void answer(DialogFragment dialog, String captcha) {
        ((EditText) dialog.getDialog().findViewById(R.id.et_captcha)).setText(captcha);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void acceptTerms() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Agreement", Context.MODE_PRIVATE)
                .edit().putBoolean("agree", true).apply();
    }

    /** Logs Ana in and returns the intent of the main screen that the login starts. */
    static Intent logIn(SiteRule site, boolean autologin) {
        acceptTerms();
        ActividadLogin login = openLogin();
        answer(submit(login, EMAIL, PASSWORD, autologin), site.server.lastCaptchaAnswer());
        return started(ActividadPrincipal.class);
    }

    /** Waits for the app to start an activity of the given class and returns its intent. */
    static Intent started(Class<?> activity) {
        MyAPP app = (MyAPP) RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()))
                    next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }
}
