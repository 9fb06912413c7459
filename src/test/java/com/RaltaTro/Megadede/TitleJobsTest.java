/*
 * Exercises the title page, ActividadContenido, against the per-test site server. Tests log in
 * through Session, open the page with the intent a card sends, and wait for it to load. They then
 * switch tabs in its ViewPager and read or tap the views. List helpers scroll to each position and
 * lay it out, so every row is read while it is still bound to that position. Site effects such as
 * marks, list contents, seen episodes and comments are checked by polling the server's recorded
 * state, while the main looper runs so that background results land.
 */
package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Fragmentos.CommentsFragment;
import com.RaltaTro.Megadede.Fragmentos.PlaybackDialogFragment;
import com.RaltaTro.Megadede.Fragmentos.VerOnlineFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Jobs 9-15, 20 and 26: a title's page (ActividadContenido) opened as a card opens it. */
@RunWith(RobolectricTestRunner.class)
public class TitleJobsTest {
    /**
     * The ids later passed with these addresses in card (2101 and 3101) are the same ids the
     * server's mark, list and comment checks take.
     */
    static final String SERIES = "https://www.megadede.com/serie/la-casa-del-faro";
    static final String FILM = "https://www.megadede.com/peli/el-ultimo-tren";
    /**
     * The logged-in account's e-mail; the server's mark and seen checks take it to know whose
     * state to read.
     */
    static final String ANA = Session.EMAIL;

    @Rule
    public SiteRule site = new SiteRule();

    /** The intent of ContenedorFragment.onContentClicked for a card. */
    static Intent card(String url, String title, int id) {
        // The url decides which page the server returns; title and id fill the remaining extras a
        // card sends.
        return new Intent(RuntimeEnvironment.getApplication(), ActividadContenido.class)
                .putExtra("url", url).putExtra("title", title).putExtra("id", id);
    }

    /** Starts the page and waits until it has loaded. */
    static ActividadContenido show(Intent intent) {
        // setup() runs create, start, resume and a first layout; the content itself loads in the
        // background afterwards.
        ActividadContenido page = Robolectric.buildActivity(ActividadContenido.class, intent).setup().get();
        // Polls the page's own loaded field between looper runs, failing after waitUntil's
        // 20-second limit.
        waitUntil(() -> page.loaded);
        return page;
    }

    /** Logs Ana in and opens the series' page. */
    private ActividadContenido openSeries() {
        // The login comes first so the page starts with an account in the session.
        Session.logIn(site, false);
        return show(card(SERIES, "La Casa del Faro", 2101));
    }

    private ActividadContenido openFilm() {
        Session.logIn(site, false);
        return show(card(FILM, "El Último Tren", 3101));
    }

    /** As waitUntil, with the clock running, so delayed work (image batches, animations) happens. */
    static void settle(BooleanSupplier condition) {
        waitUntil(() -> {
            // Each poll advances the paused looper clock by 100 ms so postDelayed work fires;
            // plain waitUntil only runs what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View tab(ActividadContenido page, int position) {
        ViewPager pager = page.findViewById(R.id.vp_contenido);
        // Switching without smooth scroll avoids waiting on a page animation.
        pager.setCurrentItem(position, false);
        // Pager fragments are created on later layout passes, so this waits until the adapter's
        // cached fragment for that position exists and has a view.
        settle(() -> page.contentAdapter.getCachedFragment(position) != null
                && page.contentAdapter.getCachedFragment(position).getView() != null);
        return page.contentAdapter.getCachedFragment(position).getView();
    }

    static Fragment overlay(ActividadContenido page) {
        // Pending transactions run first, so a fragment that a click just added can be found by
        // its tag.
        page.getSupportFragmentManager().executePendingTransactions();
        // This tag holds what the page shows over itself, such as an episode's links or a comment
        // thread; it is null once back has removed it.
        return page.getSupportFragmentManager().findFragmentByTag("fragmentoEncima");
    }

    /** Scrolls the list to a row and lays it out; the view holds that row until the next scroll. */
    static View row(RecyclerView list, int position) {
        // Drains work already posted to the main looper, such as an adapter change, before the
        // list is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(position);
        // RecyclerView binds holders only during layout, so after scrolling the list is measured
        // and laid out again at its current size.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // If the position is not bound, the holder is null and this throws; a later call may
        // rebind the same view to another position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What each row of the list shows, read as it comes into view. */
    static <T> List<T> each(RecyclerView list, Function<View, T> read) {
        List<T> shown = new ArrayList<>();
        // Each row is read right after its own row call, because a later scroll may reuse the view
        // and reading at the end would show the last binding.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) shown.add(read.apply(row(list, i)));
        return shown;
    }

    /** Every row's view, each laid out in turn (a later scroll may rebind an earlier one). */
    static List<View> rows(RecyclerView list) {
        return each(list, row -> row);
    }

    /** An episode row's title, comment button and watched toggle (ChaptersAdapter). */
    static View part(View episodeRow, int index) {
        // Depends on the episode row's first child group keeping title, comment button and toggle
        // at indexes 0, 1 and 2.
        return ((ViewGroup) ((ViewGroup) episodeRow).getChildAt(0)).getChildAt(index);
    }

    static List<String> episodes(View seasons) {
        // For example, a row titled "1 - Regreso" with its toggle checked reads "1 - Regreso
        // (vista)".
        return each(seasons.findViewById(R.id.rv_temporada),
                row -> ((TextView) part(row, 0)).getText() + (((ToggleButton) part(row, 2)).isChecked() ? " (vista)" : ""));
    }

    /** Links as shown: "Server (n enlaces)" for a group, "server video audio reports" for a link. */
    static List<String> links(View root) {
        RecyclerView list = root.findViewById(R.id.rv_enlaces);
        // Links arrive from a separate load, so the list is awaited until it holds at least one
        // item.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A row without the download icon is read as a group header, for example "Server (2
        // enlaces)"; any other row is read as a link row.
        return each(list, row -> row.findViewById(R.id.iv_enlace_download) == null
                ? text(row, R.id.tv_servidor) + " (" + text(row, R.id.tv_numero_enlaces) + ")"
                : text(row, R.id.tv_servidor) + " " + text(row, R.id.tv_calidad_video) + " "
                + text(row, R.id.tv_calidad_audio) + " " + text(row, R.id.tv_reports));
    }

    static View linkRow(View root, String server) {
        RecyclerView list = root.findViewById(R.id.rv_enlaces);
        // Header rows map to an empty string so only link rows match, and the first link row of
        // that server wins. When none matches, indexOf gives -1 and row finds no holder.
        int at = each(list, row -> row.findViewById(R.id.iv_enlace_download) == null ? "" : text(row, R.id.tv_servidor)).indexOf(server);
        return row(list, at);
    }

    static int flag(View row, int id) {
        // Robolectric's shadow records which resource a drawable was created from, so flags are
        // compared by R.drawable id rather than by image.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static List<String> comments(RecyclerView list) {
        // A row without a comment text view, such as a reply box, is read as "(respuesta)".
        return each(list, row -> row.findViewById(R.id.tv_comentario_texto) == null ? "(respuesta)"
                : text(row, R.id.tv_comentario_user) + ": " + text(row, R.id.tv_comentario_texto));
    }

    static String shared(ActividadContenido page) {
        // The share item starts a chooser wrapping an ACTION_SEND intent; the shared text is read
        // from the wrapped intent.
        shadowOf(page).clickMenuItem(R.id.menu_compartir);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // ---- 1. Information tab

    @Test
    public void theInformationTabShowsTheTitlesDetailsStatusAndCovers() {
        ActividadContenido page = openSeries();
        View info = tab(page, 0);
        assertEquals("La Casa del Faro", text(info, R.id.tv_titulo));
        // The bar shows half the score: a text score of 7.8 gives a rating of 3.9 stars.
        assertEquals("7.8", text(info, R.id.tv_estrellas));
        assertEquals(3.9f, ((RatingBar) info.findViewById(R.id.rb_estrellas)).getRating(), 0.01f);
        assertEquals("50 min", text(info, R.id.tv_duracion));
        // The end year is the current year, so the expected text is built from the clock rather
        // than written as a fixed year.
        assertEquals("2016 - " + Calendar.getInstance().get(Calendar.YEAR), text(info, R.id.tv_year));
        assertTrue(text(info, R.id.tv_sinopsis).startsWith("Una familia se muda a un faro abandonado"));
        assertEquals(1, ((Spinner) info.findViewById(R.id.marcar_como)).getSelectedItemPosition()); // Siguiendo
        // Cover images load after delays, so settle advances the clock until both image views hold
        // drawables.
        settle(() -> ((ImageView) info.findViewById(R.id.iv_BigCover)).getDrawable() != null
                && ((ImageView) info.findViewById(R.id.iv_LogoCover)).getDrawable() != null);
        // The server's request log shows both covers were fetched from the image paths of content
        // id 2101.
        assertTrue(site.server.requests().containsAll(Arrays.asList(
                "www.megadede.com/cdn/images/media/2101/big.jpg", "www.megadede.com/cdn/images/media/2101/medium.jpg")));
    }

    @Test
    public void aPageThatIsNotATitleGivesTheUnreadablePageMessageAndCloses() {
        Session.logIn(site, false);
        // The lists address is not a title page, and the card carries id 0.
        ActividadContenido page = show(card("https://www.megadede.com/listas", "Listas", 0));
        assertEquals("No se ha podido leer la página", ShadowToast.getTextOfLatestToast());
        // isFinishing is true once finish() has been called, even before the activity is
        // destroyed.
        assertTrue(page.isFinishing());
    }

    // ---- 2. Mark a title

    @Test
    public void aMarkIsSentToTheSiteAndShownWhenTheTitleIsOpenedAgain() {
        ActividadContenido page = openFilm();
        Spinner marker = tab(page, 0).findViewById(R.id.marcar_como);
        assertEquals(2, marker.getSelectedItemPosition()); // Favorita
        marker.setSelection(1); // Vista
        // The selection is sent in the background; the server's mark for the film only reads
        // "seen" once the request has arrived.
        waitUntil(() -> site.server.mark(ANA, false, 3101).equals("seen"));

        // A second page for the same card must read the new mark back from the server.
        ActividadContenido again = show(card(FILM, "El Último Tren", 3101));
        assertEquals(1, ((Spinner) tab(again, 0).findViewById(R.id.marcar_como)).getSelectedItemPosition());
    }

    @Test
    public void guestsCanNeitherMarkNorListNorComment() {
        Session.acceptTerms();
        Session.logInAsGuest(site);
        ActividadContenido page = show(card(SERIES, "La Casa del Faro", 2101));
        View info = tab(page, 0);
        // Guests get the mark spinner and the add-to-list card removed with GONE, so they take no
        // space, rather than disabled.
        assertEquals(View.GONE, info.findViewById(R.id.marcar_como).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.cv_addToList).getVisibility());

        View comments = tab(page, 2);
        ((EditText) comments.findViewById(R.id.et_com_main)).setText("Soy invitado");
        comments.findViewById(R.id.bt_com_main).performClick();
        assertEquals("Hace falta estar registrado para comentar", ShadowToast.getTextOfLatestToast());
        // commentPlace is null for a text the server never received, so the guest's comment was
        // stopped in the app.
        assertNull(site.server.commentPlace("Soy invitado"));
    }

    // ---- 3. External link

    @Test
    public void theImdbItemOpensTheTitlesExternalLink() {
        ActividadContenido page = openSeries();
        View imdb = tab(page, 0).findViewById(R.id.iv_imdb);
        // No installed app resolves the external link yet, so the first tap only shows a toast.
        imdb.performClick();
        assertEquals("No puedes abrir este enlace con ninguna aplicación", ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Registering a handler for this exact VIEW intent makes the link resolvable, so the
        // second tap starts a chooser.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.imdb.com/title/tt5210101/")), browser);
        imdb.performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The chooser carries the VIEW intent in EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.imdb.com/title/tt5210101/", view.getDataString());
    }

    // ---- 4. Add to a list

    private static DialogFragment dialog(ActividadContenido page, String tag) {
        // The dialog can be found by tag only after pending transactions run; the looper is then
        // idled so the dialog's startup work completes.
        page.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Opens "add to a list" and returns its list once loaded: "new list", then the user's lists. */
    static RecyclerView addToList(ActividadContenido page) {
        page.findViewById(R.id.cv_addToList).performClick();
        RecyclerView lists = dialog(page, "addToList").getDialog().findViewById(R.id.rv_add_to_list);
        // More than one item means the user's lists have arrived after the leading new-list row.
        waitUntil(() -> lists.getAdapter().getItemCount() > 1);
        return lists;
    }

    private static String list(View row) {
        // The new-list row has no name view.
        if (row.findViewById(R.id.tv_lista_nombre) == null) return "(nueva lista)";
        // A checked toggle marks a list that already holds the title, as in "Para el finde
        // (añadida)".
        return text(row, R.id.tv_lista_nombre) + (((ToggleButton) row.findViewById(R.id.tb_added_to_list)).isChecked() ? " (añadida)" : "");
    }

    @Test
    public void tickingAListAddsTheTitleAndUntickingRemovesIt() {
        ActividadContenido page = openSeries();
        tab(page, 0);
        RecyclerView lists = addToList(page);
        assertEquals(Arrays.asList("(nueva lista)", "Para el finde (añadida)", "Clásicos"), each(lists, TitleJobsTest::list));

        // Row 2 is "Clásicos"; ticking it adds the series to that list.
        row(lists, 2).findViewById(R.id.tb_added_to_list).performClick();
        // listHolds takes a list name, whether the title is a series (true for 2101, false for the
        // film 3101) and the title's id.
        waitUntil(() -> site.server.listHolds("Clásicos", true, 2101));
        // The row's count updates after the add, with the singular form "1 serie".
        assertEquals("1 serie", text(row(lists, 2), R.id.tv_lista_num_series));
        row(lists, 1).findViewById(R.id.tb_added_to_list).performClick();
        // Unticking row 1 must remove the series from that list on the server.
        waitUntil(() -> !site.server.listHolds("Para el finde", true, 2101));
        assertEquals(Arrays.asList("(nueva lista)", "Para el finde", "Clásicos (añadida)"), each(lists, TitleJobsTest::list));
    }

    @Test
    public void aRowReusedForAnotherListShowsThatListsCounts() {
        ActividadContenido page = openFilm();
        tab(page, 0);
        RecyclerView lists = addToList(page);
        row(lists, 1).findViewById(R.id.tb_added_to_list).performClick(); // "Para el finde" keeps its 2 series
        // After this removal the list holds no films.
        waitUntil(() -> !site.server.listHolds("Para el finde", false, 3101));

        // A holder made outside layout and bound by hand to positions in turn acts like a recycled
        // row.
        RecyclerView.ViewHolder reused = lists.getAdapter().createViewHolder(lists, 0);
        bind(lists, reused, 1);
        // The list holds no films, so its film count is GONE.
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.tv_lista_num_pelis).getVisibility());
        bind(lists, reused, 2); // "Clásicos": no series, 1 film
        // After "Clásicos" shows its film count, binding back to position 1 must again hide the
        // film count and show the series count, with no leftovers from the earlier binding.
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.tv_lista_num_pelis).getVisibility());
        bind(lists, reused, 1);
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.tv_lista_num_series).getVisibility());
        assertEquals("2 series", text(reused.itemView, R.id.tv_lista_num_series));
    }

    /** Binds a row's holder to another position, as a scroll that reuses it does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void bind(RecyclerView list, RecyclerView.ViewHolder holder, int position) {
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(holder, position);
    }

    @Test
    public void aNewListIsCreatedWithTheTitleInIt() {
        ActividadContenido page = openSeries();
        tab(page, 0);
        // Row 0 is the new-list entry, and tapping it opens the dialog tagged newList.
        row(addToList(page), 0).performClick();
        AlertDialog newList = (AlertDialog) dialog(page, "newList").getDialog();
        ((EditText) newList.findViewById(R.id.et_newlist_title)).setText("Faros y costas");
        ((EditText) newList.findViewById(R.id.et_newlist_description)).setText("Series junto al mar");
        // The positive button creates the list on the site with the series already in it, which
        // listHolds then confirms.
        newList.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> site.server.listHolds("Faros y costas", true, 2101));
    }

    // ---- 5. Seasons and episodes

    @Test
    public void theSeasonsTabShowsTheCurrentSeasonAndTheToggleMarksEpisodes() {
        ActividadContenido page = openSeries();
        View seasons = tab(page, 1);
        assertEquals("Temporada 2", text(seasons, R.id.tv_temporada)); // after the last seen, 2x1
        assertEquals(Arrays.asList("1 - Regreso (vista)", "2 - Mareas", "3 - La última luz"), episodes(seasons));
        // On the highest season the forward button is INVISIBLE, so it keeps its space.
        assertEquals(View.INVISIBLE, seasons.findViewById(R.id.bt_temporada_mas).getVisibility());

        // Stepping back shows season 1, where all three episodes are seen, and hides the back
        // button in turn.
        seasons.findViewById(R.id.bt_temporada_menos).performClick();
        assertEquals("Temporada 1", text(seasons, R.id.tv_temporada));
        assertEquals(Arrays.asList("1 - Llegada (vista)", "2 - La tormenta (vista)", "3 - El guardián (vista)"), episodes(seasons));
        assertEquals(View.INVISIBLE, seasons.findViewById(R.id.bt_temporada_menos).getVisibility());

        seasons.findViewById(R.id.bt_temporada_mas).performClick();
        // Back on season 2, row 1 is episode 2 with server id 5005, and part 2 is its watched
        // toggle. The first tap marks it and the second unmarks it, each awaited on the server.
        part(row(seasons.findViewById(R.id.rv_temporada), 1), 2).performClick();
        waitUntil(() -> site.server.seen(ANA, 5005));
        part(row(seasons.findViewById(R.id.rv_temporada), 1), 2).performClick();
        waitUntil(() -> !site.server.seen(ANA, 5005));
    }

    // ---- 6. An episode's links

    @Test
    public void tappingAnEpisodeShowsItsLinksOverThePageUntilBack() {
        ActividadContenido page = openSeries();
        View seasons = tab(page, 1);
        seasons.findViewById(R.id.bt_temporada_menos).performClick();
        // Part 0 of season 1's second row is the episode title, and tapping it opens that
        // episode's links.
        part(row(seasons.findViewById(R.id.rv_temporada), 1), 0).performClick();

        View top = overlay(page).getView();
        assertTrue(overlay(page) instanceof VerOnlineFragment);
        // The links fragment is placed in the page's ly_enlaces_serie container, over the tabs.
        assertEquals(page.findViewById(R.id.ly_enlaces_serie), top.getParent());
        assertEquals("2 - La tormenta", text(top, R.id.tv_capitulo_titulo));
        // The episode's seen state carries into the overlay's toggle.
        assertTrue(((ToggleButton) top.findViewById(R.id.tb_capitulo_seen)).isChecked());
        // Each server here has one link, so headers and link rows alternate; a link row reads
        // server, video quality, audio language and report count.
        assertEquals(Arrays.asList("Vidoza (1 enlace)", "vidoza HD 720 Castellano 0", "Nowvideo (1 enlace)",
                "nowvideo HDTV Castellano 0", "Thevideome (1 enlace)", "thevideome HDTV Castellano 0",
                "Flashx (1 enlace)", "flashx HDTV Latino 1"), links(top));
        // While an episode is open, the page's video stays the series, typed TYPE_SERIES.
        assertEquals("La Casa del Faro", page.video.getTrimmedTitle());
        assertEquals(Video.TYPE_SERIES, page.video.getType());

        // "Next" replaces the overlay with the following episode, and on the season's last episode
        // the button becomes INVISIBLE.
        top.findViewById(R.id.bt_capitulo_siguiente).performClick();
        View next = overlay(page).getView();
        assertEquals("3 - El guardián", text(next, R.id.tv_capitulo_titulo));
        assertEquals(View.INVISIBLE, next.findViewById(R.id.bt_capitulo_siguiente).getVisibility());
        assertEquals(Arrays.asList("Vidoza (1 enlace)", "vidoza HD 720 Castellano 0", "Streamplay (1 enlace)",
                "streamplay HD 1080 Castellano 0"), links(next));
        next.findViewById(R.id.tb_capitulo_seen).performClick();
        // Unticking in the overlay clears episode 5003's seen mark on the server.
        waitUntil(() -> !site.server.seen(ANA, 5003));

        // Back removes the overlay while the page stays open; settle runs the clock until the
        // removal has finished.
        page.onBackPressed();
        settle(() -> overlay(page) == null);
        assertFalse(page.isFinishing());
    }

    // ---- 7. Links

    @Test
    public void filmLinksAreGroupedByServerWithFlagsAndATapReachesPlayback() {
        ActividadContenido page = openFilm();
        View online = tab(page, 1);
        // Grouped by server, each header counts its links: the server with two links reads "(2
        // enlaces)", and the others read "(1 enlace)".
        assertEquals(Arrays.asList("Streamcloud (2 enlaces)", "streamcloud HDRip Castellano 0", "streamcloud DVDRip Latino 5",
                "Openload (1 enlace)", "openload HD 1080 Inglés 0", "Vidoza (1 enlace)", "vidoza HD 720 Castellano 1",
                "Streamango (1 enlace)", "streamango DVDRip Castellano 2"), links(online));
        View openload = linkRow(online, "openload");
        // A link with a subtitle language shows both flags, and one without subtitles has the
        // subtitle flag INVISIBLE.
        assertEquals(R.drawable.flag_english, flag(openload, R.id.iv_idioma_original));
        assertEquals(R.drawable.flag_spanish, flag(openload, R.id.iv_idioma_sub));
        assertEquals(View.INVISIBLE, linkRow(online, "vidoza").findViewById(R.id.iv_idioma_sub).getVisibility());

        linkRow(online, "vidoza").performClick();
        // Pending transactions must run before the tag lookup, or the dialog just shown by the tap
        // is not found.
        page.getSupportFragmentManager().executePendingTransactions();
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PlaybackDialogFragment);
    }

    @Test
    public void withoutGroupingByServerTheLinksFormOneGroupInTheLinkOrder() {
        // commit() writes synchronously, so the page built next reads the setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ordenar_enlaces_servidor", false).commit();
        ActividadContenido page = openFilm();
        assertEquals(Arrays.asList("Todos (5 enlaces)", "streamcloud HDRip Castellano 0", "vidoza HD 720 Castellano 1",
                "streamango DVDRip Castellano 2", "openload HD 1080 Inglés 0", "streamcloud DVDRip Latino 5"), links(tab(page, 1)));
    }

    @Test
    public void theBestLinkOfTheNextEpisodeFollowsTheServerOrder() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("vidoza", 0).putInt("streamplay", 1).commit(); // vidoza on top, as ServerOrderDialog saves it
        // The played link's server is not among the candidates, and both candidates share
        // language, subtitles and uploader, so the choice rests on the saved order.
        Enlace played = new Enlace().setServer("powvideo").setLanguage("spanish").setSubtitles("nulo").setUploader("anatorres");
        List<Enlace> next = Arrays.asList(
                new Enlace().setServer("streamplay").setLanguage("spanish").setSubtitles("nulo").setUploader("pepe_luna"),
                new Enlace().setServer("vidoza").setLanguage("spanish").setSubtitles("nulo").setUploader("pepe_luna"));
        // Saved as 0, vidoza ranks above streamplay, saved as 1.
        assertEquals("vidoza", Utils.pickBestLink(next, played).getServer());
    }

    @Test
    public void aServerTheAppDoesNotKnowIsListedWithoutDownload() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("vk.com", 11).commit(); // a saved server order
        Session.logIn(site, false);
        ActividadContenido page = show(card("https://www.megadede.com/peli/sombras-en-la-niebla", "Sombras en la Niebla", 3104));
        View online = tab(page, 1);
        assertEquals(Arrays.asList("Vk.com (1 enlace)", "vk.com VHSRip Castellano 0", "Otros (1 enlace)",
                "uptobox DVDRip Castellano 0"), links(online));
        // The download icon's tag is "1" for the server listed by name and "0" for the one under
        // "Otros".
        assertEquals("1", linkRow(online, "vk.com").findViewById(R.id.iv_enlace_download).getTag());
        assertEquals("0", linkRow(online, "uptobox").findViewById(R.id.iv_enlace_download).getTag());
    }

    // ---- 8. Comments

    @Test
    public void theCommentsTabListsLoadsMorePostsAndReplies() {
        ActividadContenido page = openSeries();
        View tab = tab(page, 2);
        RecyclerView list = tab.findViewById(R.id.rv_comentarios);
        // The adapter is set only once the comments have loaded.
        waitUntil(() -> list.getAdapter() != null);
        List<String> shown = comments(list);
        assertEquals("pepe_luna: Gracias por los enlaces en castellano.", shown.get(0));
        assertEquals("anatorres: De nada, subo los que faltan esta semana.", shown.get(1));
        waitUntil(() -> list.getAdapter().getItemCount() == 8); // scrolling to the end loaded the rest
        assertTrue(comments(list).contains("anatorres: Me enganché desde el primer capítulo, la fotografía es preciosa."));

        EditText box = tab.findViewById(R.id.et_com_main);
        box.setText("");
        // The empty text is clicked to show that nothing is added or sent.
        tab.findViewById(R.id.bt_com_main).performClick();
        assertEquals(8, list.getAdapter().getItemCount()); // an empty comment is not sent
        box.setText("Qué ganas de la tercera temporada");
        tab.findViewById(R.id.bt_com_main).performClick();
        // A sent comment is placed at the top at once, with the user's name.
        assertEquals("anatorres: Qué ganas de la tercera temporada", comments(list).get(0));
        // commentPlace records where the server filed a text; "series:2101" is the series' own
        // thread.
        waitUntil(() -> "series:2101".equals(site.server.commentPlace("Qué ganas de la tercera temporada")));

        row(list, 1).performClick(); // Pepe's comment, shown after Ana's new one
        View reply = row(list, 3); // the reply box, after the comment's own reply
        ((EditText) reply.findViewById(R.id.et_com_text)).setText("Yo también los estoy subiendo");
        reply.findViewById(R.id.bt_com_send).performClick();
        // The sent reply appears at position 3, where the reply box was.
        assertEquals("anatorres: Yo también los estoy subiendo", comments(list).get(3));
        // A reply is filed against its parent comment's id, 9007 here.
        waitUntil(() -> "reply:9007".equals(site.server.commentPlace("Yo también los estoy subiendo")));
        // Exactly two create-comment requests were made, because the empty comment sent none.
        assertEquals(2, site.server.requests().stream().filter(r -> r.contains("/create/comment/")).count());
    }

    @Test
    public void aCommentRowReusedAfterATapLaysOutTheNextCommentAsANewRowDoes() {
        ActividadContenido page = openSeries();
        RecyclerView list = tab(page, 2).findViewById(R.id.rv_comentarios);
        waitUntil(() -> list.getAdapter() != null);
        View tapped = row(list, 0);
        // The tap changes the tapped row. Binding its holder to another comment must then give the
        // same text, line limit and height as a fresh holder.
        tapped.performClick();
        int next = 1;
        while (list.getAdapter().getItemViewType(next) != 0) next++;
        RecyclerView.ViewHolder reused = list.getChildViewHolder(tapped), fresh = list.getAdapter().createViewHolder(list, 0);
        bind(list, reused, next);
        bind(list, fresh, next);
        TextView reusedText = reused.itemView.findViewById(R.id.tv_comentario_texto);
        TextView freshText = fresh.itemView.findViewById(R.id.tv_comentario_texto);
        assertEquals(freshText.getText().toString(), reusedText.getText().toString());
        assertEquals(freshText.getMaxLines(), reusedText.getMaxLines());
        // Both texts are measured at the list's width with unbounded height, so any difference in
        // line limits shows as a different height.
        for (TextView text : Arrays.asList(reusedText, freshText))
            text.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(freshText.getMeasuredHeight(), reusedText.getMeasuredHeight());
    }

    @Test
    public void anEpisodesCommentButtonOpensItsThread() {
        ActividadContenido page = openSeries();
        View seasons = tab(page, 1);
        seasons.findViewById(R.id.bt_temporada_menos).performClick();
        View first = row(seasons.findViewById(R.id.rv_temporada), 0);
        // Part 1, the comment button, shows the episode's comment count, 1 here.
        assertEquals("1", ((TextView) part(first, 1)).getText().toString());
        part(first, 1).performClick();

        assertTrue(overlay(page) instanceof CommentsFragment);
        View thread = overlay(page).getView();
        // The header reads season x episode, then the title, as in "1x1 - Llegada".
        assertEquals("1x1 - Llegada", text(thread, R.id.tv_cabecera_comentarios));
        RecyclerView list = thread.findViewById(R.id.rv_comentarios);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("anatorres: Qué manera de empezar una serie."), comments(list));

        ((EditText) thread.findViewById(R.id.et_com_main)).setText("El faro da miedo");
        thread.findViewById(R.id.bt_com_main).performClick();
        // A comment sent from the thread is filed against the episode's id.
        waitUntil(() -> "episode:5001".equals(site.server.commentPlace("El faro da miedo")));
    }

    @Test
    public void repliesToYourOwnNewCommentsAskToReloadThePageFirst() {
        ActividadContenido page = openSeries();
        View tab = tab(page, 2);
        RecyclerView list = tab.findViewById(R.id.rv_comentarios);
        waitUntil(() -> list.getAdapter() != null);
        // The site gives a new comment its id, which the app only learns by loading the page again.
        for (int i = 0; i < 8; i++) {
            ((EditText) tab.findViewById(R.id.et_com_main)).setText("Comentario " + i);
            tab.findViewById(R.id.bt_com_main).performClick();
        }
        // The newest comment sits at row 0, so rows 7 down to 0 are the eight new ones. After
        // tapping row i, its reply box is at i + 1.
        for (int i = 7; i >= 0; i--) {
            row(list, i).performClick();
            View reply = row(list, i + 1);
            ((EditText) reply.findViewById(R.id.et_com_text)).setText("Respuesta " + i);
            // Toasts are reset before each send, so the check sees only this reply's message.
            ShadowToast.reset();
            reply.findViewById(R.id.bt_com_send).performClick();
            assertEquals("Por favor recarga la ficha para responder a tus comentarios", ShadowToast.getTextOfLatestToast());
        }
    }

    // ---- 9. Share

    @Test
    public void shareSendsTheTitlesAddressAlsoAfterAnEpisodesLinks() {
        ActividadContenido page = openSeries();
        // The share text names the series' address.
        assertEquals("Mira esta serie en megadede: " + SERIES, shared(page));

        View seasons = tab(page, 1);
        // Opening an episode puts its links over the page; links() waits for them to load before
        // sharing again.
        part(row(seasons.findViewById(R.id.rv_temporada), 0), 0).performClick();
        links(overlay(page).getView());
        // Share still sends the series' address while the episode overlay is showing.
        assertEquals("Mira esta serie en megadede: " + SERIES, shared(page));
    }

    // ---- 10. Deep link and the player shortcut

    @Test
    public void aLinkToATitlesAddressOpensItsPage() {
        Session.logIn(site, false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(FILM));
        // The manifest's intent filter must route a title address to ActividadContenido, as the
        // package manager resolves it.
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        assertEquals(ActividadContenido.class.getName(), handlers.get(0).activityInfo.name);

        // The class name only tells Robolectric which activity to build; the data URI carries the
        // title, and no card extras are set.
        ActividadContenido page = show(link.setClassName(RuntimeEnvironment.getApplication(), ActividadContenido.class.getName()));
        assertEquals("El Último Tren", page.getTitle().toString());
        // No id extra was given, so contentId came from the page's own load.
        assertEquals(3101, page.contentId);
        assertEquals("streamcloud HDRip Castellano 0", links(tab(page, 1)).get(1));
    }

    @Test
    public void thePlayerShortcutOpensTheTitleOfTheLastVideo() {
        // logIn returns the intent used to build the home screen.
        Intent home = Session.logIn(site, false);
        // The saved last video, season 1 episode 2 of the series, gives the shortcut a title to
        // open.
        MyAPP.getInstance().saveLastVideo(new Video().setTitle("La Casa del Faro").setSubtitle("La tormenta")
                .setContainerUrl(SERIES).setTemporada(1).setCapitulo(2)
                .setEnlace(new Enlace().setServer("vidoza").setId(7105)));
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, home).setup().get();
        main.findViewById(R.id.fr_player_shortcut).performClick();

        // The title page is built from the intent that the shortcut started.
        ActividadContenido page = show(Session.started(ActividadContenido.class));
        assertEquals(2101, page.contentId);
        assertEquals("La Casa del Faro", text(tab(page, 0), R.id.tv_titulo));
        // A non-null episodes field shows the page also loaded the saved episode's data.
        assertNotNull(page.episodes);
    }
}
