/*
 * Robolectric tests drive the login, main and splash activities against the fake site that
 * SiteRule provides, whose server records sign-ins, per-account settings, the last captcha answer
 * and a maintenance switch. Each test uses Session helpers to open the login screen, submit
 * credentials and answer the captcha dialog. It then checks views, the "Agreement", "Login" and
 * "Cookies" preference files, and server state. The main looper is idled after clicks so that
 * posted dialog and callback work runs before asserting, and results that arrive later are polled
 * with waitUntil. The restart tests call Session.restart and launch the splash again to see what
 * persisted.
 */
package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.RaltaTro.Megadede.Actividades.ActividadLogin;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Actividades.ActividadSplashScreen;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 2-5, 7 and 8: terms, log in with an account or as guest, register, autologin, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * A new rule instance is created for each test; tests reach the fake server through
     * site.server.
     */
    @Rule
    public SiteRule site = new SiteRule();

    @Test
    public void theTermsAreAskedOnceAndAcceptingThemLetsTheLoginGoOn() {
        ActividadLogin login = Session.openLogin();
        // Without a stored agreement, the first login tap shows the "agreement" dialog instead of
        // logging in, which termsDialog asserts.
        login.findViewById(R.id.btlogin).performClick();
        AlertDialog terms = termsDialog(login);
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler save the agreement before the assertions below
        // read it.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs("Agreement").getBoolean("agree", false));
        // Accepting must leave the process alive, unlike refusing in the next test.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The next tap goes on to the captcha, without the terms.
        assertNotNull(Session.submit(login, Session.EMAIL, Session.PASSWORD, false));
        // The submit above reached the captcha with no "agreement" fragment shown again, so the
        // terms are asked once.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("agreement"));
    }

    @Test
    public void refusingTheTermsEndsTheApp() {
        ActividadLogin login = Session.openLogin();
        login.findViewById(R.id.btlogin).performClick();
        termsDialog(login).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Refusing kills the app's own process, seen through ShadowProcess, and stores no
        // agreement.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(prefs("Agreement").getBoolean("agree", false));
    }

    @Test
    public void loggingInShowsTheUserInTheDrawerAndTurnsOnSetting4() {
        Intent next = Session.logIn(site, false);
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, next).setup().get();

        assertEquals("anatorres", ((TextView) main.findViewById(R.id.tv_menu_username)).getText().toString());
        // The clock runs, so that the image loader's delayed batches are delivered.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) main.findViewById(R.id.iv_usericon)).getDrawable() != null;
        });
        // Polls until the server has recorded setting_4 as 1 for this account.
        waitUntil(() -> site.server.setting(Session.EMAIL, "setting_4") == 1);
    }

    @Test
    public void aRejectedLoginBringsBackTheFormWithTheReason() {
        Session.acceptTerms();
        ActividadLogin login = Session.openLogin();
        // Each row is email, password, captcha answer, expected message. A null answer is replaced
        // by the server's real answer, so that row fails only on the password or the empty email.
        String[][] attempts = {
                {Session.EMAIL, Session.PASSWORD, "wrong", "Captcha incorrecto"},
                {Session.EMAIL, "wrong-password", null, "Usuario y/o contraseña incorrectos"},
                {"", Session.PASSWORD, null, "Por favor comprueba todos los campos"},
        };
        for (String[] a : attempts) {
            DialogFragment captcha = Session.submit(login, a[0], a[1], false);
            Session.answer(captcha, a[2] != null ? a[2] : site.server.lastCaptchaAnswer());
            shadowOf(Looper.getMainLooper()).idle();
            TextView reason = login.findViewById(R.id.tv_loggedinfalse);
            // The reason shows up asynchronously, so its visibility is polled before its text is
            // read.
            waitUntil(() -> reason.getVisibility() == View.VISIBLE);
            assertEquals(a[3], reason.getText().toString());
            assertEquals(View.VISIBLE, login.findViewById(R.id.btlogin).getVisibility());
        }
        // None of the three attempts may leave the account signed in.
        assertFalse(site.server.signedIn(Session.EMAIL));
    }

    @Test
    public void aLoginPageWithoutItsFormGivesTheUnreadablePageMessageAndTheNextTryGoesOn() {
        Session.acceptTerms();
        ActividadLogin login = Session.openLogin();
        site.server.maintenance(true); // the site answers with a notice instead of the login form
        ((EditText) login.findViewById(R.id.ET_Username)).setText(Session.EMAIL);
        ((EditText) login.findViewById(R.id.ET_Password)).setText(Session.PASSWORD);
        login.findViewById(R.id.btlogin).performClick();
        // An unreadable login page is reported only by this toast.
        waitUntil(() -> "No se ha podido leer la página".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        // No captcha fragment is opened for that failed try.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("fr_captcha"));

        // With maintenance off, a normal submit and the correct answer reach the main screen, so
        // the failed try leaves nothing that blocks the next one.
        site.server.maintenance(false);
        Session.answer(Session.submit(login, Session.EMAIL, Session.PASSWORD, false), site.server.lastCaptchaAnswer());
        assertNotNull(Session.started(ActividadPrincipal.class));
    }

    @Test
    public void theGuestLandsInTheCatalogueWithTheAccountSectionsDisabled() {
        Intent next = Session.logInAsGuest(site);
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, next).setup().get();

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Items are checked by position, so reordering the drawer menu changes which sections this
        // asserts are disabled.
        for (int i : new int[]{0, 1, 2, 5, 8}) assertFalse(menu.getItem(i).isEnabled());
        assertTrue(menu.findItem(R.id.catalogo).isChecked());
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals("Películas", pager.getAdapter().getPageTitle(1).toString());
        // Even the guest is signed in on the server, under "invitado".
        assertTrue(site.server.signedIn("invitado"));
    }

    @Test
    public void registerOpensTheSiteInABrowserChooser() {
        ActividadLogin login = Session.openLogin();
        ((ViewGroup) login.findViewById(R.id.ly_register)).getChildAt(0).performClick();

        // The register tap starts a chooser, and the VIEW intent for the site is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.megadede.com", view.getDataString());
    }

    @Test
    public void withAutologinARestartKeepsTheUserSignedIn() {
        // Passing true ticks autologin; the saved user data and stored cookies are what must
        // survive the restart.
        Session.logIn(site, true);
        assertNotNull(UserData.getSaved());
        assertFalse(prefs("Cookies").getAll().isEmpty());

        Session.restart();
        Robolectric.buildActivity(ActividadSplashScreen.class).setup();
        // After the restart, the splash starts ActividadPrincipal directly, and its intent is used
        // to build the activity.
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class,
                Session.started(ActividadPrincipal.class)).setup().get();
        // A one-element array lets the lambda keep the found view, since a captured local must be
        // effectively final.
        RecyclerView[] pending = new RecyclerView[1];
        waitUntil(() -> (pending[0] = main.findViewById(R.id.rv_contenedores)) != null
                && pending[0].getAdapter() != null && pending[0].getAdapter().getItemCount() > 0);
    }

    @Test
    public void autologinFollowsTheBoxAtTheLastTry() {
        Session.acceptTerms();
        ActividadLogin login = Session.openLogin();
        // The first submit ticks autologin and its captcha is closed with the negative button; the
        // second submit leaves the box unticked and completes the login.
        DialogFragment closed = Session.submit(login, Session.EMAIL, Session.PASSWORD, true);
        ((AlertDialog) closed.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Session.answer(Session.submit(login, Session.EMAIL, Session.PASSWORD, false), site.server.lastCaptchaAnswer());

        assertNotNull(Session.started(ActividadPrincipal.class));
        // The stored flag follows the last try's box, so it is false even though the first try
        // asked for autologin.
        assertFalse(prefs("Login").getBoolean("autologin", true));
    }

    @Test
    public void loggingOutEndsTheSessionAndTheNextStartAsksToLogIn() {
        Intent next = Session.logIn(site, true);
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, next).setup().get();
        assertTrue(site.server.signedIn(Session.EMAIL));

        Session.openSection(main, R.id.cerrar_sesion);
        assertNotNull(Session.started(ActividadLogin.class));
        // The server sign-out and the clearing of cookies happen after the login screen starts, so
        // both are polled.
        waitUntil(() -> !site.server.signedIn(Session.EMAIL) && prefs("Cookies").getAll().isEmpty());
        assertFalse(prefs("Login").getBoolean("autologin", true));
        assertNull(UserData.getSaved());

        Session.restart();
        Robolectric.buildActivity(ActividadSplashScreen.class).setup();
        // With nothing saved, the splash now sends the user to the login screen.
        assertNotNull(Session.started(ActividadLogin.class));
    }

    private static AlertDialog termsDialog(ActividadLogin login) {
        // Idling first lets the dialog fragment attach before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment terms = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("agreement");
        assertNotNull(terms);
        return (AlertDialog) terms.getDialog();
    }

    private static android.content.SharedPreferences prefs(String name) {
        // Reads the app-private preference file with this name, as the app stores it.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
