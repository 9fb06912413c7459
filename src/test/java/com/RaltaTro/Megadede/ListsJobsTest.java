/*
 * Exercises the Lists section of the main screen and the list screen against the SiteRule server.
 * openLists opens ActividadPrincipal and switches to the section, and Session helpers pick tabs
 * and pull to refresh. names() and titles() read what a page would show, and shows() polls until
 * it matches, because data arrives in the background. Several tests take one view holder and bind
 * it to one position after another, to check that a reused row drops state left from the previous
 * binding.
 */
package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadLista;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Adaptadores.ContentAdapter;
import com.RaltaTro.Megadede.Elementos.Progress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Issue 9: the Lists section, following lists, a list's titles, and links to a list. */
@RunWith(RobolectricTestRunner.class)
public class ListsJobsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a new SiteRule with its own
     * server.
     */
    @Rule
    public SiteRule site = new SiteRule();

    /**
     * Set by openLists; the tab and section helpers of every test act on this activity, so
     * openLists must run first.
     */
    private ActividadPrincipal main;
    @Test
    public void theListsSectionShowsYoursFollowedAndAllWithTheirCounts() {
        openLists(Session.logIn(site, false));
        assertEquals(List.of("Tuyas", "Siguiendo", "Todas"), Session.tabTitles(main));
        View yours = Session.openTab(main, 0);
        showsLists(yours, "Para el finde", "Clásicos");
        View row = row(yours, "Para el finde");
        assertEquals("2 series", text(row, R.id.tv_lista_num_series));
        assertEquals("1 película", text(row, R.id.tv_lista_num_pelis));
        assertEquals("1 seguidor", text(row, R.id.tv_lista_followers));
        showsLists(Session.openTab(main, 1), "Ciencia ficción imprescindible");
        showsLists(Session.openTab(main, 2), "Ciencia ficción imprescindible", "Para el finde", "Clásicos", "Comedias para reír");
    }

    @Test
    public void aGuestSeesOnlyAllTheLists() {
        openLists(Session.logInAsGuest(site));
        assertEquals(List.of("Todas"), Session.tabTitles(main));
        showsLists(Session.openTab(main, 0), "Ciencia ficción imprescindible", "Para el finde", "Clásicos", "Comedias para reír");
    }

    @Test
    public void theToggleFollowsAndUnfollowsAListAlsoAfterAPullToRefresh() {
        openLists(Session.logIn(site, false));
        View all = Session.openTab(main, 2);
        showsLists(all, "Ciencia ficción imprescindible", "Para el finde", "Clásicos", "Comedias para reír");
        ToggleButton follow = row(all, "Comedias para reír").findViewById(R.id.tb_seguir_lista);
        assertFalse(follow.isChecked());
        follow.performClick();
        // The click is checked on the server side, by polling until it records Ana (Session.EMAIL)
        // following list 8003, "Comedias para reír".
        waitUntil(() -> site.server.follows(Session.EMAIL, 8003));

        View following = Session.openTab(main, 1);
        // The Following tab only shows the new list after a pull to refresh, which fetches the tab
        // again.
        Session.pullToRefresh(following.findViewById(R.id.swiperefresh_main_tabs));
        showsLists(following, "Ciencia ficción imprescindible", "Comedias para reír");

        Session.openTab(main, 2);
        SwipeRefreshLayout swipe = all.findViewById(R.id.swiperefresh_main_tabs);
        Session.pullToRefresh(swipe);
        // After the refresh, the order in "Todas" changes: "Comedias para reír" now comes before
        // "Clásicos".
        showsLists(all, "Ciencia ficción imprescindible", "Para el finde", "Comedias para reír", "Clásicos");
        // The toggle is read only once the refresh has finished, so the row checked reflects the
        // refreshed data.
        waitUntil(() -> !swipe.isRefreshing());
        ToggleButton unfollow = row(all, "Comedias para reír").findViewById(R.id.tb_seguir_lista);
        assertTrue(unfollow.isChecked());
        unfollow.performClick();
        waitUntil(() -> !site.server.follows(Session.EMAIL, 8003));
    }

    @Test
    public void aRowReusedForAnotherListShowsThatListsCountsAndToggle() {
        Intent home = Session.logIn(site, false);
        // Ana takes the film out of her list "Para el finde", which keeps its two series.
        RecyclerView popup = TitleJobsTest.addToList(TitleJobsTest.show(TitleJobsTest.card(TitleJobsTest.FILM, "El Último Tren", 3101)));
        TitleJobsTest.row(popup, 1).findViewById(R.id.tb_added_to_list).performClick();
        // Waits until the server no longer has film 3101 in "Para el finde", so the list screen
        // below loads the new counts.
        waitUntil(() -> !site.server.listHolds("Para el finde", false, 3101));

        openLists(home);
        View all = Session.openTab(main, 2);
        showsLists(all, "Ciencia ficción imprescindible", "Para el finde", "Clásicos", "Comedias para reír");
        RecyclerView list = all.findViewById(R.id.rv_contenedores);
        // One holder, bound to position after position, stands in for the rows RecyclerView
        // recycles while scrolling.
        RecyclerView.ViewHolder reused = list.getAdapter().createViewHolder(list, 0);
        // Binding "Clásicos" first leaves views hidden that later bindings must show again.
        bind(list.getAdapter(), reused, 2); // Clásicos, Ana's: no series, no follow toggle
        bind(list.getAdapter(), reused, 1); // Para el finde, Ana's: 2 series, no film
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.tv_lista_num_series).getVisibility());
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.tv_lista_num_pelis).getVisibility());
        // The film count and the follow toggle that were hidden for the earlier lists must be made
        // visible again for this one.
        bind(list.getAdapter(), reused, 3); // Comedias para reír: 1 series, 1 film, to follow
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.tv_lista_num_pelis).getVisibility());
        assertEquals("1 película", text(reused.itemView, R.id.tv_lista_num_pelis));
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.tb_seguir_lista).getVisibility());
    }

    @Test
    public void aListOpensWithItsTitlesAndACardOpensTheTitle() {
        openLists(Session.logIn(site, false));
        View yours = Session.openTab(main, 0);
        showsLists(yours, "Para el finde", "Clásicos");
        row(yours, "Para el finde").performClick();

        // The row click starts ActividadLista instead of showing it; the test reads the started
        // intent and then opens the screen with it.
        Intent listIntent = Session.started(ActividadLista.class);
        // The address carries the list's id, 8001 for "Para el finde".
        assertEquals("https://www.megadede.com/list/8001", listIntent.getStringExtra("url"));
        ActividadLista list = site.open(ActividadLista.class, listIntent).get();
        assertEquals("Para el finde", list.getTitle().toString());
        RecyclerView cards = list.findViewById(R.id.rv_contenedores);
        showsTitles(cards, "La Casa del Faro", "Pequeños Dragones", "El Último Tren");
        // Card 1 is the second title, "Pequeños Dragones", so its series page is the one started.
        card(cards, 1).findViewById(R.id.cv_contenedor).performClick();
        assertEquals("https://www.megadede.com/serie/pequenos-dragones",
                Session.started(ActividadContenido.class).getStringExtra("url"));
    }

    @Test
    public void aCardReusedForATitleWithoutCoverShowsNoCover() {
        Session.logIn(site, false);
        // Opens list 8003 directly with the url extra, without going through the Lists section.
        ActividadLista list = site.open(ActividadLista.class, new Intent(RuntimeEnvironment.getApplication(), ActividadLista.class)
                .putExtra("url", "https://www.megadede.com/list/8003")).get();
        RecyclerView cards = list.findViewById(R.id.rv_contenedores);
        showsTitles(cards, "Vecinos & Cía", "Una Boda Imposible");
        // Created apart from the list with view type 1, so no layout pass binds or recycles it
        // behind the test's back.
        RecyclerView.ViewHolder reused = cards.getAdapter().createViewHolder(cards, 1);
        bind(cards.getAdapter(), reused, 0);
        ImageView cover = reused.itemView.findViewById(R.id.portada_contenedor);
        waitUntil(() -> {
            // Each poll moves the main looper on 100 ms, so callbacks the image loading posts to
            // it can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cover.getDrawable() != null;
        });
        // The previous title's cover is already in the ImageView, so this bind must clear it for
        // the assertion below to hold.
        bind(cards.getAdapter(), reused, 1); // the site has no cover for it
        assertNull(cover.getDrawable());
    }

    @Test
    public void aListAddressGivenToTheMainScreenOpensTheList() {
        // The url extra goes to the main screen instead of the list screen; the main screen must
        // pass it on by starting ActividadLista.
        site.open(ActividadPrincipal.class, Session.logIn(site, false).putExtra("url", "https://www.megadede.com/list/8002"));
        ActividadLista list = site.open(ActividadLista.class, Session.started(ActividadLista.class)).get();
        showsTitles(list.findViewById(R.id.rv_contenedores), "Órbita Cero", "Marte Rojo");
    }

    // ---------------------------------------------------------------- helpers

    private void openLists(Intent mainIntent) {
        // Stores the activity in main for the later helper calls.
        main = site.open(ActividadPrincipal.class, mainIntent).get();
        // openSection returns whether the section could be opened; the test stops here if the
        // Lists item is not there.
        assertTrue(Session.openSection(main, R.id.listas));
    }

    /** The names of the lists on the page, as its rows show them (also the rows below the screen). */
    private static List<String> names(View page) {
        RecyclerView list = page.findViewById(R.id.rv_contenedores);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        // A null adapter gives an empty list, so a caller's poll goes on until the page has
        // loaded.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position gets its own holder of that position's view type, bound off screen.
            // This is how rows not yet laid out are read too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            bind(adapter, row, i);
            out.add(text(row.itemView, R.id.tv_lista_nombre));
        }
        return out;
    }

    /**
     * bindViewHolder wants the adapter's own holder type, so the holder is cast unchecked. This
     * works because every holder passed in was created by the same adapter.
     */
    @SuppressWarnings("unchecked")
    private static <H extends RecyclerView.ViewHolder> void bind(RecyclerView.Adapter<H> adapter, RecyclerView.ViewHolder row, int position) {
        adapter.bindViewHolder((H) row, position);
    }

    private static void showsLists(View page, String... expected) {
        shows(() -> names(page), expected);
    }

    /** Waits until the names shown are those expected, and else fails naming both. */
    private static void shows(Supplier<List<String>> shown, String... expected) {
        try {
            waitUntil(() -> shown.get().equals(List.of(expected)));
        } catch (AssertionError timeout) {
            assertEquals(List.of(expected), shown.get());
        }
    }

    /** Scrolls the page to the list's row and returns the row on screen. */
    private static View row(View page, String name) {
        RecyclerView list = page.findViewById(R.id.rv_contenedores);
        // The name must be on the page; for an absent name indexOf gives -1, a position no holder
        // can have.
        int position = names(page).indexOf(name);
        // Scrolling first makes RecyclerView lay out that row, so card() can find a holder for it.
        list.scrollToPosition(position);
        return card(list, position);
    }

    /**
     * Reads the titles from the ContentAdapter's items, not from the views; a null adapter gives
     * an empty list.
     */
    private static List<String> titles(RecyclerView cards) {
        List<String> out = new ArrayList<>();
        if (cards.getAdapter() != null)
            for (Progress item : ((ContentAdapter) cards.getAdapter()).getItems()) out.add(item.getName());
        return out;
    }

    private static void showsTitles(RecyclerView cards, String... expected) {
        shows(() -> titles(cards), expected);
    }

    private static View card(RecyclerView cards, int position) {
        // A holder exists only once the position has been laid out, which can happen after a
        // scroll or a data load, so the lookup is polled.
        waitUntil(() -> cards.findViewHolderForAdapterPosition(position) != null);
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The id must name a TextView inside parent; any other view type fails the cast.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
