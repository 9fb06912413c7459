/*
 * Checks the Settings section of the main screen after a real login: the choice and order of
 * servers, the theme and the download folder. Each test logs in with Session.logIn, builds
 * ActividadPrincipal from the returned intent and calls openSettings, which picks the drawer item
 * and waits for SettingsFragment's list to have rows. row finds a row by its visible title;
 * clicking it opens a preference dialog, which dialog then locates. Results are read from the
 * default SharedPreferences or from the screens the app shows next. The film checks reuse
 * TitleJobsTest's helpers for title pages and their links tab.
 */
package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Fragmentos.SettingsFragment;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 23: the Settings section (drawer item "ajustes", SettingsFragment over R.xml.pref_main). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The rule's server answers the login and the title pages opened below.
     */
    @Rule
    public SiteRule site = new SiteRule();

    /**
     * The settings are asserted here, in the application's default preferences.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void serverChoiceAndOrderDecideTheFilmsLinksList() {
        ActividadPrincipal main = openSettings(Robolectric.buildActivity(ActividadPrincipal.class, Session.logIn(site, false)).setup());

        row(main, "Servidores").performClick();
        AlertDialog servers = dialog(main);
        ListView list = servers.getListView();
        // Each row's view is built from the adapter so the click has a view to pass, as a tap
        // would.
        list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9); // vidoza
        list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11); // vk.com
        servers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        row(main, "Orden de los servidores").performClick();
        AlertDialog order = dialog(main);
        RecyclerView rows = order.findViewById(R.id.rv_servidores);
        // A drag of streamango (9th) to the top ends in this move.
        WrapperAdapterUtils.findWrappedAdapter(rows.getAdapter(), DraggableItemAdapter.class).onMoveItem(8, 0);
        order.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each server's position is saved as an int under its name, with -1 for a missing key.
        // Streamango goes from 8 to 0, streamcloud from 0 to 1 and openload from 4 to 5. Vidoza at
        // 9 lay past the move, so it keeps its place.
        assertEquals(Arrays.asList(0, 1, 5, 9), Arrays.asList(prefs.getInt("streamango", -1),
                prefs.getInt("streamcloud", -1), prefs.getInt("openload", -1), prefs.getInt("vidoza", -1)));

        // The film page groups its links under headers, which are the rows containing "("; their
        // order follows the saved server order.
        ActividadContenido page = TitleJobsTest.show(TitleJobsTest.card(TitleJobsTest.FILM, "El Último Tren", 3101));
        List<String> groups = new ArrayList<>();
        for (String row : TitleJobsTest.links(TitleJobsTest.tab(page, 1))) if (row.contains("(")) groups.add(row);
        assertEquals(Arrays.asList("Streamango (1 enlace)", "Streamcloud (2 enlaces)", "Openload (1 enlace)"), groups);
        // For this second film the tab holds only an "Otros" group and its single link row.
        page = TitleJobsTest.show(TitleJobsTest.card("https://www.megadede.com/peli/sombras-en-la-niebla", "Sombras en la Niebla", 3104));
        assertEquals(Arrays.asList("Otros (1 enlace)", "uptobox DVDRip Castellano 0"), TitleJobsTest.links(TitleJobsTest.tab(page, 1)));
    }

    @Test
    public void themeChoiceRecreatesTheScreenInThatTheme() {
        // The controller is kept because choosing a theme recreates the activity, and
        // controller.get() then returns the new instance.
        ActivityController<ActividadPrincipal> controller = Robolectric.buildActivity(ActividadPrincipal.class, Session.logIn(site, false)).setup();
        ActividadPrincipal main = openSettings(controller);
        assertEquals(R.style.AppTheme, (int) shadowOf(main).callGetThemeResId());
        row(main, "Tema").performClick();
        ListView themes = dialog(main).getListView();
        themes.performItemClick(themes.getAdapter().getView(1, null, themes), 1, 1); // Oscuro
        // idle lets the recreation run; the new instance must use AppTheme_Dark and be a different
        // object from the old one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(controller.get()).callGetThemeResId());
        assertFalse(controller.get() == main);
    }

    @Test
    public void downloadFolderIsPickedWithTheFilePickerAndStored() {
        ActividadPrincipal main = openSettings(Robolectric.buildActivity(ActividadPrincipal.class, Session.logIn(site, false)).setup());
        // Without storage permission the app asks for it instead of opening the picker.
        row(main, "Carpeta de descargas").performClick();
        // On the first click no storage permission is granted, so the app requests permissions;
        // Robolectric records that as an activity started for result with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once both permissions are granted, the same click starts the file picker for result
        // instead, for a single folder with folder creation allowed and "Download" as the start
        // path.
        row(main, "Carpeta de descargas").performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertFalse(picker.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true));
        assertEquals(true, picker.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false));
        assertEquals(1, picker.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));
        assertEquals("Download", picker.getStringExtra(FilePickerActivity.EXTRA_START_PATH));

        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Series");
        // The reply has the form the picker sends: a content URI on the app's provider, with
        // "root" followed by the absolute folder path. The fragment must turn it back into the
        // file path, store it under download_dir and show it as the row's summary.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://" + main.getPackageName() + ".provider/root" + folder.getAbsolutePath())));
        assertEquals(folder.getPath(), prefs.getString("download_dir", null));
        assertEquals(folder.getAbsolutePath(), ((TextView) row(main, "Carpeta de descargas").findViewById(android.R.id.summary)).getText().toString());
    }

    /** Opens the Settings section from the drawer. */
    private static ActividadPrincipal openSettings(ActivityController<ActividadPrincipal> controller) {
        // The fragment is added by a transaction and its list fills later, so the wait below keeps
        // row lookups from running before any rows exist.
        ActividadPrincipal main = controller.get();
        Session.openSection(main, R.id.ajustes);
        waitUntil(() -> settings(main) != null && settings(main).getListView() != null
                && settings(main).getListView().getChildCount() > 0);
        return main;
    }

    /**
     * Returns null until a SettingsFragment is added, which the wait in openSettings depends on.
     */
    private static SettingsFragment settings(ActividadPrincipal main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SettingsFragment) return (SettingsFragment) f;
        return null;
    }

    /** The settings row with this title, laid out. */
    private static View row(ActividadPrincipal main, String title) {
        // Titles must match exactly, and an unknown title fails the test with that title in the
        // message.
        for (View row : TitleJobsTest.rows(settings(main).getListView())) {
            TextView t = row.findViewById(android.R.id.title);
            if (t != null && t.getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no setting " + title);
    }

    /** The preference dialog that a row opened. */
    private static AlertDialog dialog(ActividadPrincipal main) {
        // idle first, so the dialog fragment added by the click is committed and showing. Only a
        // showing dialog counts, and the search runs in the settings fragment's parent manager.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : settings(main).getParentFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                return (AlertDialog) ((DialogFragment) f).getDialog();
        throw new AssertionError("no dialog");
    }
}
