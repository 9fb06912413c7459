/*
 * Drives the login screen against the SiteRule server to check how the remote config is read and
 * how the update it announces is offered, downloaded and installed. Each test first sets the
 * server's behaviour with publishUpdate, forceUpdate or failConfig, then opens ActividadLogin,
 * whose startup stores the config in the "RemoteSettings" preferences and may show the update
 * AlertDialog. The tests then act on that dialog and on the download dialog fragment tagged
 * "fragmento_dialogo_descarga". Because the link lookup and the download run on AsyncTask threads,
 * the tests step the main looper by hand and poll with waitUntil.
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
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.RaltaTro.Megadede.Actividades.ActividadLogin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

/** Job 6: the remote config, read on the login screen, and the update that it announces. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigUpdateTest {
    /**
     * The rule supplies site.server, and each test changes it before the login screen opens, since
     * the config is fetched while that screen opens.
     */
    @Rule
    public SiteRule site = new SiteRule();

    @Test
    public void aNewVersionIsDownloadedFromItsHostingPageAndHandedToTheInstaller() throws Exception {
        site.server.publishUpdate(true);
        // The assertions read the stored config straight after openLogin, so they rely on its wait
        // for the guest link to be enabled.
        Session.openLogin();
        assertTrue(settings().getString("AppUrl", "").endsWith("/Megadede_1.1.6.apk/file"));
        assertTrue(settings().getBoolean("CanReport", false));

        // The update dialog is the latest dialog shown; its positive button starts the download of
        // the announced version.
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) update.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Versión 1.1.6:\nNuevo reproductor"));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it finds. Each poll takes the next
        // started intent, so polling goes on until one with ACTION_INSTALL_PACKAGE appears.
        Intent[] installer = new Intent[1];
        waitUntil(() -> (installer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_INSTALL_PACKAGE.equals(installer[0].getAction()));

        // The installer gets a content URI from the app's file provider. The downloaded file is
        // checked by its first two bytes, the ZIP signature an APK begins with; ISO-8859-1 maps
        // each byte to one char.
        assertEquals("com.RaltaTro.Megadede.provider", installer[0].getData().getAuthority());
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Megadede_1.1.6.apk");
        assertEquals("PK", new String(Files.readAllBytes(apk.toPath()), 0, 2, "ISO-8859-1"));
    }

    @Test
    public void closingTheDownloadWhileItsLinkIsLookedUpLeavesTheLoginScreenAsItIs() {
        site.server.publishUpdate(true);
        ActividadLogin login = Session.openLogin();
        // The hosting page can't be reached, so the lookup of the download link fails.
        site.server.stop();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click reaches the dialog as a message; the lookup starts as the download dialog is
        // added, and its result waits on the main looper until after the user has closed it.
        FragmentManager fm = login.getSupportFragmentManager();
        // Tasks run one at a time, so the loop stops as soon as the download fragment is added,
        // before the lookup's result is delivered. executePendingTransactions makes the fragment
        // findable on that step.
        while (fm.findFragmentByTag("fragmento_dialogo_descarga") == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            fm.executePendingTransactions();
        }
        ((DialogFragment) fm.findFragmentByTag("fragmento_dialogo_descarga")).dismiss();
        // The dismissal is committed now, so the fragment is gone before the lookup's failure
        // reaches the main thread.
        fm.executePendingTransactions();
        // This waits until no AsyncTask pool thread is active, meaning the failed lookup has
        // finished; idle then delivers its queued result to the closed dialog.
        waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void whenTheFirstAddressFailsTheConfigComesFromTheMirror() {
        // With the first config address failing, the stored AppUrl can only come from the mirror's
        // config.
        site.server.failConfig(true);
        Session.openLogin();
        assertTrue(settings().getString("AppUrl", "").endsWith("/Megadede_1.1.5.apk/file"));
        // The mirror announces the installed version (71): no update dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void closingAForcedUpdateEndsTheApp() {
        site.server.publishUpdate(true);
        // forceUpdate turns the negative button into "Cerrar", and the test checks that clicking
        // it kills the process; ShadowProcess records the kill instead of performing it.
        site.server.forceUpdate(true);
        Session.openLogin();
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cerrar", update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // idle runs the work the click posted before the kill is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void turningTheDeviceWhileAForcedUpdateDownloadsKeepsTheAppRunning() {
        site.server.publishUpdate(true);
        site.server.forceUpdate(true);
        // The controller is kept so the activity can be recreated the way a rotation does.
        ActivityController<ActividadLogin> login = site.open(ActividadLogin.class, null);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> login.get().getSupportFragmentManager().findFragmentByTag("fragmento_dialogo_descarga") != null);

        // recreate destroys and rebuilds the activity. The test checks that this is not taken as
        // closing the forced update, and that the download dialog is restored in the new instance.
        login.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertNotNull(login.get().getSupportFragmentManager().findFragmentByTag("fragmento_dialogo_descarga"));
    }

    /**
     * This is the preferences file the remote config is stored in; the tests read AppUrl and
     * CanReport from it.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RemoteSettings", Context.MODE_PRIVATE);
    }
}
