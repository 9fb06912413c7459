/*
 * Robolectric tests that drive the main screen, the search screen and a title's screen against the
 * site that the SiteRule provides. Each test logs in through Session and opens an activity with
 * site.open. It then reaches views through the helpers: page opens a tab, list finds that tab's
 * RecyclerView, and shown reads the titles straight from the ContentAdapter. Loads arrive
 * asynchronously, so titles, card and coverShown poll with waitUntil until the data is there. List
 * loads are AsyncTasks recorded in ActividadPrincipal.backgroundTasks, and select and the pull
 * test wait for all of them to finish before starting a new first page. Wherever posted work must
 * run before a check, such as a new intent, a spinner choice or a long press, the test idles the
 * main Looper explicitly.
 */
package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.RaltaTro.Megadede.Actividades.ActividadBusqueda;
import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Adaptadores.ContentAdapter;
import com.RaltaTro.Megadede.Downloader.DownService;
import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.Elementos.Progress;
import com.RaltaTro.Megadede.Elementos.Video;
import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 7: browsing the main screen's sections, search, titles, continue watching, share, exit. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own
     * SiteRule.
     */
    @Rule
    public SiteRule site = new SiteRule();

    /**
     * The main activity under test, set by openMain or directly by a test; tabs, page and
     * playbackDialog read it, so it must be set before they are called.
     */
    private ActividadPrincipal main;
    @Test
    public void homeShowsThePendingTitlesAsCards() {
        // pepe follows three series whose ids are not consecutive; the site pages them one by one.
        main = site.open(ActividadPrincipal.class, Session.logIn(site, "pepe@example.com", "pepe2024", false)).get();
        // Tab position 0 of the main screen; page waits until Session has opened it.
        View home = page(0);
        RecyclerView list = list(home);
        // Waits until the first card's cover has a drawable, so the card's holder exists and has
        // been bound before its texts are read.
        coverShown(list);
        View card = card(list, 0);
        assertEquals("La Casa del Faro", text(card, R.id.titulo_contenedor));
        assertEquals("7.80", text(card, R.id.rating_contenedor));
        assertEquals("2016", text(card, R.id.year_contenedor));
        // The site returns one title per page, so the other two titles only join after scrolling
        // makes the list ask for further pages; waitUntil polls until all three are there in this
        // order.
        list.scrollToPosition(1);
        waitUntil(() -> shown(home).equals(List.of("La Casa del Faro", "Vecinos & Cía", "Pequeños Dragones")));
    }

    @Test
    public void homeSavesItsCardsInAStateThatClaimsNoFileDescriptors() {
        // A card's count is its title's id, and La Casa del Faro's (2101) is odd.
        openMain();
        // Waits for the first load, so the fragment has cards to save.
        titles(page(0));
        ViewPager pager = main.findViewById(R.id.container);
        Bundle state = new Bundle();
        ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).onSaveInstanceState(state);
        // The cards are saved as a Progress list under the "Contenedores" key, and the first one
        // is the title with id 2101.
        assertEquals(2101, state.<Progress>getParcelableArrayList("Contenedores").get(0).getId());
        // Bundle.hasFileDescriptors tests the CONTENTS_FILE_DESCRIPTOR bit (value 1) of each
        // stored Parcelable's describeContents, and an odd number such as 2101 has that bit set;
        // the saved cards must not report it.
        assertFalse(state.hasFileDescriptors());
    }

    @Test
    public void seriesAndFilmsShowTheirTabsAndASwitchCancelsTheRunningLoads() {
        openMain();
        // A snapshot of the tasks already running, so that only the tasks started by the series
        // switch are checked for cancellation.
        List<AsyncTask> before = new ArrayList<>(ActividadPrincipal.backgroundTasks);
        Session.openSection(main, R.id.series);
        assertEquals(List.of("Siguiendo", "Pendientes", "Favoritas", "Finalizadas", "Recomendaciones"), tabs());
        List<AsyncTask> seriesLoads = new ArrayList<>(ActividadPrincipal.backgroundTasks);
        // Whatever remains is what the series section started.
        seriesLoads.removeAll(before);
        assertFalse(seriesLoads.isEmpty());

        Session.openSection(main, R.id.peliculas);
        // Switching to films must cancel every load that the series section started.
        for (AsyncTask load : seriesLoads) assertTrue(load.isCancelled());
        assertEquals(List.of("Pendientes", "Favoritas", "Finalizadas", "Recomendaciones"), tabs());
        assertEquals(List.of("Marte Rojo"), titles(page(0)));
        assertEquals(List.of("El Último Tren"), titles(page(1)));

        // Coming back to series loads its tabs again; page(3) is the fourth tab, "Finalizadas".
        Session.openSection(main, R.id.series);
        assertEquals(List.of("La Casa del Faro"), titles(page(0)));
        assertEquals(List.of("Órbita Cero"), titles(page(3)));
    }

    @Test
    public void theCatalogueSpinnersFilterTheListAndAnEmptyResultSaysSo() {
        openMain();
        Session.openSection(main, R.id.catalogo);
        assertEquals(List.of("Series", "Películas"), tabs());
        View series = page(0);
        // Waits for the unfiltered first load before touching the spinners.
        titles(series);
        // catalogo_genero filters by genre and catalogo_mostrar picks the order.
        Spinner genre = series.findViewById(R.id.catalogo_genero), order = series.findViewById(R.id.catalogo_mostrar);

        select(order, "Mejor valoradas");
        waitUntil(() -> shown(series).equals(List.of("La Casa del Faro", "Vecinos & Cía")));
        select(genre, "Comedia");
        waitUntil(() -> shown(series).equals(List.of("Vecinos & Cía")));
        // No series has this genre, so the list empties and tv_nocontent shows the
        // catalogo_no_match text.
        select(genre, "Acción");
        TextView none = series.findViewById(R.id.tv_nocontent);
        waitUntil(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.catalogo_no_match), none.getText().toString());
        assertTrue(shown(series).isEmpty());
    }

    @Test
    public void scrollingToTheEndAddsTheNextPageAndPullingDownReloadsTheFirst() {
        openMain();
        Session.openSection(main, R.id.catalogo);
        // Tab 1 is "Películas".
        View films = page(1);
        titles(films);
        select(films.findViewById(R.id.catalogo_mostrar), "Mejor valoradas");
        List<String> firstPage = List.of("Sombras en la Niebla", "El Último Tren", "Marte Rojo");
        // The size guard comes first because subList(0, 3) throws on a shorter list; a fourth item
        // may already have been added.
        waitUntil(() -> shown(films).size() >= 3 && shown(films).subList(0, 3).equals(firstPage));

        RecyclerView list = list(films);
        // Reaching the last of the three first-page cards makes the list ask for the next page,
        // which adds a fourth title.
        list.scrollToPosition(2);
        waitUntil(() -> shown(films).equals(List.of("Sombras en la Niebla", "El Último Tren", "Marte Rojo", "Una Boda Imposible")));

        SwipeRefreshLayout swipe = films.findViewById(R.id.swiperefresh_main_tabs);
        // Waits for running loads, so the scroll's page load cannot add to the list that the pull
        // starts afresh.
        loadsEnded();
        Session.pullToRefresh(swipe);
        // The pull empties the list at once, before the reload has run.
        assertTrue(shown(films).isEmpty());
        waitUntil(() -> !swipe.isRefreshing() && shown(films).size() >= 3);
        assertEquals(firstPage, shown(films).subList(0, 3));
    }

    @Test
    public void searchListsTheResultsAndANewSearchReplacesThem() {
        // Only stores a logged-in session; the search activity is opened next with its own intent.
        Session.logIn(site, false);
        ActivityController<ActividadBusqueda> controller = site.open(ActividadBusqueda.class, search("la casa"));
        assertEquals(List.of("La Casa del Faro"), titles(results(controller.get())));

        // newIntent delivers the intent to the running activity, and idling the main looper runs
        // the work it posts before the results are read.
        controller.newIntent(search("órbita"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Órbita Cero"), titles(results(controller.get())));

        controller.newIntent(search("zzz"));
        shadowOf(Looper.getMainLooper()).idle();
        // tv_nocontent inside the results fragment becomes visible when a search finds nothing.
        View none = results(controller.get()).findViewById(R.id.tv_nocontent);
        waitUntil(() -> none.getVisibility() == View.VISIBLE);
        assertTrue(shown(results(controller.get())).isEmpty());
    }

    @Test
    public void aCardOpensItsTitleWithTitleAndCover() {
        openMain();
        RecyclerView list = list(page(0));
        coverShown(list);
        // The click goes to the card's cv_contenedor view, which starts the title screen.
        card(list, 0).findViewById(R.id.cv_contenedor).performClick();

        // The intent with which the card started ActividadContenido.
        Intent titleIntent = Session.started(ActividadContenido.class);
        assertEquals("https://www.megadede.com/serie/la-casa-del-faro", titleIntent.getStringExtra("url"));
        assertEquals(2101, titleIntent.getIntExtra("id", 0));
        // Opens that same intent, so the title screen gets exactly the extras the card sent.
        ActividadContenido content = site.open(ActividadContenido.class, titleIntent).get();
        assertEquals("La Casa del Faro", content.getTitle().toString());
        ImageView shownCover = content.findViewById(R.id.iv_LogoCover);
        assertNotNull(shownCover.getDrawable());
    }

    @Test
    public void afterAVideoHomeOffersToContinueWatchingIt() {
        MyAPP app = MyAPP.getInstance();
        // A saved last video with season 1, episode 2 and a next url; the shortcut on the main
        // screen is built from it.
        app.saveLastVideo(new Video().setTitle("La Casa del Faro").setSubtitle("La tormenta")
                .setContainerUrl("https://www.megadede.com/serie/la-casa-del-faro").setTemporada(1).setCapitulo(2)
                .setImgUrl("https://www.megadede.com/cdn/images/media/2101/medium.jpg")
                .setNextUrl("https://www.megadede.com/aportes/8/5003")
                .setEnlace(new Enlace().setPddUrl("https://www.megadede.com/aportes/link/7105").setServer("vidoza").setId(7105)));
        app.saveLastPosition(61000);
        openMain();

        View shortcut = main.findViewById(R.id.fr_player_shortcut);
        assertEquals(View.VISIBLE, shortcut.getVisibility());
        // The label joins title, season and episode: temporada 1 and capitulo 2 give "La Casa del
        // Faro 1x2".
        assertEquals("La Casa del Faro 1x2", text(shortcut, R.id.tv_play_last_seen));
        // A tap on the shortcut's body opens the title with the saved container url and title.
        shortcut.performClick();
        Intent open = Session.started(ActividadContenido.class);
        assertEquals("https://www.megadede.com/serie/la-casa-del-faro", open.getStringExtra("url"));
        assertEquals("La Casa del Faro", open.getStringExtra("title"));

        // Each play button opens the playback dialog with its own "dialogType" argument.
        shortcut.findViewById(R.id.bt_play_last_seen).performClick();
        assertEquals(1, playbackDialog());
        shortcut.findViewById(R.id.bt_play_next_seen).performClick();
        assertEquals(4, playbackDialog());
    }

    @Test
    public void aLongPressOnContinueWatchingOnlyOffersTheChoices() {
        // This video has no container url and no next url, only a link.
        MyAPP.getInstance().saveLastVideo(new Video().setTitle("La Casa del Faro").setTemporada(1).setCapitulo(2)
                .setEnlace(new Enlace().setPddUrl("https://www.megadede.com/aportes/link/7105").setServer("vidoza").setId(7105)));
        openMain();
        View play = main.findViewById(R.id.bt_play_last_seen);
        long down = SystemClock.uptimeMillis();
        // Presses at (1, 1) without releasing.
        play.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Runs the clock past the tap timeout plus the long-press timeout, so the view's posted
        // long-press check fires before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
        play.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // The release is handled on the main looper; then the choices are what is shown.
        shadowOf(Looper.getMainLooper()).idle();
        // After the long press, only the dialog with type 3 may be shown.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null && playbackDialog() == 3);
    }

    @Test
    public void shareSendsTheAppAddressOfTheRemoteConfigOrSaysItCannot() {
        openMain();
        // The address the share text must carry, read from the "RemoteSettings" preferences; the
        // test needs it present and starting with https.
        String appUrl = main.getSharedPreferences("RemoteSettings", Context.MODE_PRIVATE).getString("AppUrl", "");
        assertTrue(appUrl.startsWith("https://"));
        Session.openSection(main, R.id.compartir);
        // The share intent is started directly, so it is the next started activity, with
        // ACTION_SEND.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(appUrl));

        // With the preferences cleared there is no AppUrl, and sharing shows the failure toast
        // instead.
        main.getSharedPreferences("RemoteSettings", Context.MODE_PRIVATE).edit().clear().commit();
        Session.openSection(main, R.id.compartir);
        assertEquals("No se ha podido enviar la app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnceWarnsAndTwiceClosesTheApp() {
        openMain();
        // The first back press only shows the exitmsg toast and leaves the activity running.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exitmsg), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // ShadowProcess records killProcess calls, so this checks that the app's own process was
        // killed.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aGuestBrowsesTheCatalogueAndTheDisabledSectionsStayShut() {
        // A guest gets the catalogue as the main screen, with its two tabs.
        main = site.open(ActividadPrincipal.class, Session.logInAsGuest(site)).get();
        assertEquals(List.of("Series", "Películas"), tabs());
        assertFalse(titles(page(0)).isEmpty());
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // openSection returns false for a drawer item that is disabled for guests.
        for (int item : new int[]{R.id.principal, R.id.series, R.id.peliculas, R.id.calendario, R.id.noads})
            assertFalse(Session.openSection(main, item));
        // Binding the downloads screen to its service creates the service, as a device does.
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, DownService.class),
                Robolectric.buildService(DownService.class).create().get().onBind(null));
        // The bind now resolves to the service's binder, so the downloads section opens.
        assertTrue(Session.openSection(main, R.id.descargas));
        assertTrue(Session.openSection(main, R.id.catalogo));
        // Opening allowed sections does not re-enable the disabled ones.
        assertFalse(menu.findItem(R.id.series).isEnabled());
        assertEquals(List.of("Series", "Películas"), tabs());
    }

    // ---------------------------------------------------------------- helpers

    private void openMain() {
        // Logs in with Session's default account and opens the main screen.
        main = site.open(ActividadPrincipal.class, Session.logIn(site, false)).get();
    }

    private List<String> tabs() {
        return Session.tabTitles(main);
    }

    private View page(int position) {
        return Session.openTab(main, position);
    }

    private static Intent search(String query) {
        // The same ACTION_SEARCH intent, with the query under SearchManager.QUERY, that a system
        // search delivers.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    private static View results(ActividadBusqueda search) {
        // Looks up the results fragment by its "fragamento_busqueda" tag.
        return search.getSupportFragmentManager().findFragmentByTag("fragamento_busqueda").getView();
    }

    private static RecyclerView list(View page) {
        return page.findViewById(R.id.rv_contenedores);
    }

    /** The titles of the cards the page holds. */
    private static List<String> shown(View page) {
        List<String> out = new ArrayList<>();
        RecyclerView list = list(page);
        // Before the first bind there is no adapter, and the result is an empty list, so callers
        // can poll from the start.
        if (list.getAdapter() != null)
            for (Progress item : ((ContentAdapter) list.getAdapter()).getItems()) out.add(item.getName());
        return out;
    }

    /** The titles of the page once its first load has brought some. */
    private static List<String> titles(View page) {
        // Polls until the first load has brought titles, then reads them again for the return
        // value.
        waitUntil(() -> !shown(page).isEmpty());
        return shown(page);
    }

    /** Waits for the first card's cover; the clock runs, so the image loader's batches arrive. */
    private static void coverShown(RecyclerView list) {
        waitUntil(() -> {
            // Each poll advances the main looper by 100 ms, so delayed posts from the image loader
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) card(list, 0).findViewById(R.id.portada_contenedor)).getDrawable() != null;
        });
    }

    /** The card now shown at the position (a layout may replace it). */
    private static View card(RecyclerView list, int position) {
        // A holder exists only after layout; it is fetched again after the wait because a later
        // layout may rebind it.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Waits until no list load runs. A new first page (a spinner change, a pull) does not stop the
     * loads still running, whose items would then join the new list: the next page that the scroll
     * listener asks for once the first is laid out, and the second load of a spinner change, as
     * Robolectric's Spinner.setSelection calls the listener once more than a device does.
     */
    private static void loadsEnded() {
        // allMatch is true on an empty collection, so no recorded tasks at all also counts as
        // ended.
        waitUntil(() -> ActividadPrincipal.backgroundTasks.stream().allMatch(t -> t.getStatus() == AsyncTask.Status.FINISHED));
    }

    /** Picks an entry as a person does, once the spinner is on screen and the list has settled. */
    private static void select(Spinner spinner, String entry) {
        // Waits until the spinner has been laid out, and then idles so the list's pending work
        // runs before loads are checked.
        waitUntil(spinner::isLaidOut);
        shadowOf(Looper.getMainLooper()).idle();
        loadsEnded();
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(entry)) spinner.setSelection(i);
        // Runs the selection listener and whatever loads it starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen of the playback dialog that the main screen shows now. */
    private int playbackDialog() {
        // Commits a dialog that has just been shown, so that the tag lookup finds it; the caller
        // must have opened the dialog, as getArguments is read unchecked.
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog.getArguments().getInt("dialogType");
    }
}
