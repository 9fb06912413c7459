/*
 * Drives the app from its launcher screen under Robolectric, against the server that SiteRule
 * starts for each test. Each test builds the splash screen and asks Session.started for the intent
 * it launched. It then builds the next screen from that intent, so the test follows the app's own
 * navigation. Finally it prints the visible texts through print and collect.
 */
package com.RaltaTro.Megadede;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.Actividades.ActividadLogin;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Actividades.ActividadSplashScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app from its launcher; the README's start command runs these and prints the screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * A new rule per test starts the server, sets the site property and resets Session statics
     * before each test, and closes screens and waits out background loads after it.
     */
    @Rule
    public SiteRule site = new SiteRule();

    @Test
    public void withoutAccountTheLauncherShowsTheLoginScreen() {
        // The splash screen is built only for the intent it starts; the screen itself is not kept.
        Robolectric.buildActivity(ActividadSplashScreen.class).setup();
        // The login intent is taken from what the splash screen started, and the fromSplash extra
        // confirms it came that way.
        Intent next = Session.started(ActividadLogin.class);
        assertTrue(next.getBooleanExtra("fromSplash", false));
        ActividadLogin login = Robolectric.buildActivity(ActividadLogin.class, next).setup().get();
        print("Login", login.getWindow().getDecorView());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btlogin).getVisibility());
    }

    @Test
    public void withSavedAccountAndAutologinTheLauncherShowsHome() {
        // The true argument saves the account with autologin on, which is what sends the splash
        // screen to home instead of login.
        Session.logIn(site, true);
        Robolectric.buildActivity(ActividadSplashScreen.class).setup();
        Intent next = Session.started(ActividadPrincipal.class);
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, next).setup().get();
        // A one-element array lets the lambda store the found list, since a lambda may only
        // capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        // Home content arrives from a background load posted to the main looper, so the test waits
        // for the list, its adapter and at least one item.
        SiteRule.waitUntil(() -> (list[0] = main.findViewById(R.id.rv_contenedores)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0);
        print("Main", main.getWindow().getDecorView());
    }

    /** Prints the texts that the screen shows, in layout order. */
    static void print(String screen, View root) {
        StringBuilder out = new StringBuilder("== " + screen + " screen\n");
        collect(root, out);
        System.out.println(out);
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view returns before its subtree is visited, so texts under GONE or INVISIBLE
        // parents never print.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; any TextView subclass, such as a Button, also prints because
        // the check is instanceof.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        // Children are visited depth first in index order, which gives the printed layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
