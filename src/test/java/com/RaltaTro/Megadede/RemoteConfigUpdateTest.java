package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

/** Job 6: the remote config, read on the login screen, and the update that it announces. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigUpdateTest {
    @Rule
    public SiteRule site = new SiteRule();

    @Test
    public void aNewVersionIsDownloadedFromItsHostingPageAndHandedToTheInstaller() throws Exception {
        site.server.publishUpdate(true);
        Session.openLogin();
        assertTrue(settings().getString("AppUrl", "").endsWith("/Megadede_1.1.6.apk/file"));
        assertTrue(settings().getBoolean("CanReport", false));

        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) update.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Versión 1.1.6:\nNuevo reproductor"));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] installer = new Intent[1];
        waitUntil(() -> (installer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_INSTALL_PACKAGE.equals(installer[0].getAction()));

        assertEquals("com.RaltaTro.Megadede.provider", installer[0].getData().getAuthority());
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Megadede_1.1.6.apk");
        assertEquals("PK", new String(Files.readAllBytes(apk.toPath()), 0, 2, "ISO-8859-1"));
    }

    @Test
    public void whenTheFirstAddressFailsTheConfigComesFromTheMirror() {
        site.server.failConfig(true);
        Session.openLogin();
        assertTrue(settings().getString("AppUrl", "").endsWith("/Megadede_1.1.5.apk/file"));
        // The mirror announces the installed version (71): no update dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void closingAForcedUpdateEndsTheApp() {
        site.server.publishUpdate(true);
        site.server.forceUpdate(true);
        Session.openLogin();
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cerrar", update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RemoteSettings", Context.MODE_PRIVATE);
    }
}
