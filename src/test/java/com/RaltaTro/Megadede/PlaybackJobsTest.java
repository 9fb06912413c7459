/*
 * Plays links from a title's page against the SiteRule server and its video hosts, under
 * Robolectric. open() starts ActividadContenido with a card's extras and keeps its controller in
 * page, so tests can pause and resume it around the player. linkRow() scrolls the links list until
 * a host's row is laid out. dialog() and dialogOfType() find the PlaybackDialogFragment by its tag
 * and type. Started screens are read as intents through Session.started or chosen() and then built
 * by hand, so each step of a playback can be checked in order.
 */
package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.Actividades.ActividadBusqueda;
import com.RaltaTro.Megadede.Actividades.ActividadCastController;
import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadPlayer;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Elementos.VideoDatabase;
import com.RaltaTro.Megadede.Fragmentos.PlaybackDialogFragment;
import com.applovin.adview.AppLovinAdView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Playing a link from a title's page, against the site stand-in and its video hosts. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * A film and a series page of the site, opened by several tests.
     */
    static final String FILM = "https://www.megadede.com/peli/el-ultimo-tren";
    static final String SERIES = "https://www.megadede.com/serie/la-casa-del-faro";
    /**
     * A regular expression, not an address: the dots are escaped, and the file id must be 40
     * lowercase hex characters.
     */
    static final String VIDOZA_FILE = "https://str27\\.vidoza\\.net/files/[0-9a-f]{40}/v\\.mp4";

    @Rule
    public SiteRule site = new SiteRule();

    /**
     * The controller of the title page last opened by open(); tests pause and resume it as if the
     * player had covered it.
     */
    private ActivityController<ActividadContenido> page;

    /** Opens a title with the extras a card passes and waits for the page to load. */
    private ActividadContenido open(String url, String title, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActividadContenido.class)
                .putExtra("url", url).putExtra("title", title).putExtra("id", id);
        page = Robolectric.buildActivity(ActividadContenido.class, intent).setup();
        // loaded is polled because the page's data arrives in the background.
        waitUntil(() -> page.get().loaded);
        return page.get();
    }

    /** The row of a link in the links list (of that host and, if given, video quality), scrolled to. */
    private static View linkRow(Activity activity, String host, String quality) {
        // A one-element array lets the lambda hand the row back.
        View[] row = new View[1];
        waitUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.rv_enlaces);
            // The links list may not be inflated yet, which counts as not found this round.
            if (list == null) return false;
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                // Only children holding the download icon are link rows; other children are
                // skipped.
                if (v.findViewById(R.id.iv_enlace_download) != null && host.equals(text(v, R.id.tv_servidor))
                        && (quality == null || quality.equals(text(v, R.id.tv_calidad_video)))) {
                    row[0] = v;
                    return true;
                }
            }
            // Each miss scrolls half a screen, so rows below get laid out for the next poll; for
            // an 800 px list that is 400 px per try.
            list.scrollBy(0, list.getHeight() / 2);
            return false;
        });
        return row[0];
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static PlaybackDialogFragment dialog(FragmentActivity activity) {
        // Runs fragment transactions still pending, so a show or dismiss just committed is visible
        // to the lookup below.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (PlaybackDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static PlaybackDialogFragment dialogOfType(FragmentActivity activity, int type) {
        // The fragment and its Dialog are created at different times, and the type can change, so
        // all three are polled together.
        waitUntil(() -> dialog(activity) != null && dialog(activity).dialogType == type && dialog(activity).getDialog() != null);
        return dialog(activity);
    }

    private static Video played(Intent player) {
        return (Video) player.getSerializableExtra("video");
    }

    /** What the app asked Android to open through a chooser. */
    private static Intent chosen() {
        Intent[] chooser = new Intent[1];
        waitUntil(() -> {
            Intent i;
            // Drains every started activity, keeping the last chooser, so later reads of started
            // activities start from a clean queue.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            return chooser[0] != null;
        });
        // The chooser wraps the real intent in EXTRA_INTENT.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void tappingALinkPlaysTheHostsFileAndContinueWatchingResumesIt() {
        Intent home = Session.logIn(site, false);
        ActividadContenido title = open(FILM, "El Último Tren", 3101);
        linkRow(title, "vidoza", null).performClick();
        PlaybackDialogFragment connecting = dialog(title);
        // Type 1 is the dialog that shows "Cargando..." while the link resolves.
        assertEquals(1, connecting.dialogType);
        assertTrue(connecting.getDialog().isShowing());
        assertEquals("Cargando...", ((TextView) connecting.getDialog().findViewById(R.id.tv_carg_dialogo)).getText().toString());

        Intent play = Session.started(ActividadPlayer.class);
        assertTrue(played(play).getFileUrl(), played(play).getFileUrl().matches(VIDOZA_FILE));
        // By the time the player is started, the loading dialog has been dismissed.
        assertNull(dialog(title));
        ActivityController<ActividadPlayer> player = Robolectric.buildActivity(ActividadPlayer.class, play).setup();
        ((VideoView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0)).seekTo(90000);
        // Pausing the player is what records the position the home screen reads below.
        player.pause();

        // The home screen's shortcut offers the last video and plays it from where it was left.
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, home).setup().get();
        assertEquals("El Último Tren", ((TextView) main.findViewById(R.id.tv_play_last_seen)).getText().toString());
        main.findViewById(R.id.bt_play_last_seen).performClick();
        Intent again = Session.started(ActividadPlayer.class);
        assertEquals(played(play).getFileUrl(), played(again).getFileUrl());
        // The player is started again at the saved 90000 ms.
        assertEquals(90000, again.getLongExtra("lastPosition", 0));
    }

    @Test
    public void aDeletedFileShowsTheHostsMessageAndReportsTheLink() {
        Session.logIn(site, false);
        ActividadContenido title = open(FILM, "El Último Tren", 3101);
        // The streamcloud DVDRip link points at a file the host has deleted.
        linkRow(title, "streamcloud", "DVDRip").performClick();
        waitUntil(() -> "El archivo ha sido borrado de streamcloud.eu".equals(ShadowToast.getTextOfLatestToast()));
        // The failure leaves no playback dialog behind.
        assertNull(dialog(title));
        // The report reaches the site, and the test waits until the server's report count for link
        // 7005 reads 6.
        waitUntil(() -> site.server.reports(7005) == 6);
    }

    @Test
    public void aLongPressOffersTheChoicesAndEachOpensWhatItSays() {
        Session.logIn(site, false);
        ActividadContenido title = open(FILM, "El Último Tren", 3101);
        linkRow(title, "vidoza", null).performLongClick();
        // Type 3 is the choice dialog a long press opens.
        Dialog choice = dialogOfType(title, 3).getDialog();
        assertEquals(View.VISIBLE, choice.findViewById(R.id.tv_player).getVisibility());
        assertEquals(View.VISIBLE, choice.findViewById(R.id.tv_download).getVisibility());
        // Without a cast session, the Chromecast choice stays hidden.
        assertEquals(View.GONE, choice.findViewById(R.id.tv_cast).getVisibility());
        choice.findViewById(R.id.tv_browser).performClick();
        Intent browser = chosen();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser choice opens the host's page through a chooser, not the file.
        assertEquals("https://vidoza.net/vz83jd02kq7w", browser.getDataString());

        // With VideoPlayer set to "1", the player choice goes to another app through a chooser,
        // with the file address as its data.
        PreferenceManager.getDefaultSharedPreferences(title).edit().putString("VideoPlayer", "1").apply();
        linkRow(title, "vidoza", null).performLongClick();
        dialogOfType(title, 3).getDialog().findViewById(R.id.tv_player).performClick();
        Intent otherApp = chosen();
        assertEquals(Intent.ACTION_VIEW, otherApp.getAction());
        assertTrue(otherApp.getDataString(), otherApp.getDataString().matches(VIDOZA_FILE));
    }

    @Test
    public void aPlainTapAfterAChoiceOpensTheOtherAppWithoutTheChooser() {
        Session.logIn(site, false);
        ActividadContenido title = open(FILM, "El Último Tren", 3101);
        PreferenceManager.getDefaultSharedPreferences(title).edit().putString("VideoPlayer", "1").apply();
        linkRow(title, "vidoza", null).performLongClick();
        dialogOfType(title, 3).getDialog().findViewById(R.id.tv_player).performClick();
        // Draining the chooser leaves the queue empty, so the next started activity read is the
        // one from the plain tap.
        chosen();
        linkRow(title, "vidoza", null).performClick();
        Intent[] opened = new Intent[1];
        waitUntil(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // After a chooser pick, a plain tap sends the file straight out as ACTION_VIEW, with no
        // chooser around it.
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
    }

    @Test
    public void backingOutDuringAHostsCountdownEndsTheLoad() {
        Session.logIn(site, false);
        ActividadContenido show = open(SERIES, "La Casa del Faro", 2101);
        RecyclerView episodes = show.findViewById(R.id.rv_temporada);
        waitUntil(() -> episodes.getChildCount() > 0);
        // The page opens on the season already being watched; this button moves to the previous
        // season, whose rows load again.
        show.findViewById(R.id.bt_temporada_menos).performClick();
        waitUntil(() -> episodes.getChildCount() > 0);
        ((ViewGroup) ((ViewGroup) episodes.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        // streamin makes the app wait out a countdown, then post, then unpack the page.
        linkRow(show, "streamin", null).performClick();
        // Type 2 is the dialog shown during the host's countdown; backing out of it must stop the
        // load.
        dialogOfType(show, 2).getDialog().onBackPressed();
        // The load has ended once no thread has a VideoMan$GetVideo frame on its stack.
        waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().endsWith("VideoMan$GetVideo")));
    }

    @Test
    public void aLongPressReleasedOffersTheChoicesWithoutAlsoPlaying() {
        Session.logIn(site, false);
        ActividadContenido title = open(FILM, "El Último Tren", 3101);
        View row = linkRow(title, "vidoza", null);
        long down = SystemClock.uptimeMillis();
        // The press is built by hand: a down event, then time moved past the long-press timeout
        // plus 100 ms, then an up event.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Any click the release posts runs here. Had it played the link, the choice dialog checked
        // below would be gone.
        shadowOf(Looper.getMainLooper()).idle(); // the release's click, if it comes
        assertEquals(View.VISIBLE, dialogOfType(title, 3).getDialog().findViewById(R.id.tv_player).getVisibility());
    }

    @Test
    public void atTheEndOfAnEpisodeTheAutoplayDialogPlaysTheNextOne() {
        Session.logIn(site, false);
        ActividadContenido show = open(SERIES, "La Casa del Faro", 2101);
        // Ana has seen up to 2x01, so the seasons tab opens on season 2.
        RecyclerView episodes = show.findViewById(R.id.rv_temporada);
        waitUntil(() -> episodes.getChildCount() > 0);
        ((ViewGroup) ((ViewGroup) episodes.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        linkRow(show, "vidoza", null).performClick();
        Intent first = Session.started(ActividadPlayer.class);
        // The first episode of season 2 plays first.
        assertEquals(1, played(first).getCapitulo());
        // The page is paused as it would be once the player covers it.
        page.pause();

        ActivityController<ActividadPlayer> player = Robolectric.buildActivity(ActividadPlayer.class, first).setup();
        VideoView view = (VideoView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        // Fires the VideoView's completion by hand, which makes the player finish.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(player.get().isFinishing());
        // The player is torn down and the page resumed, the order Android uses on return, so the
        // page can show the autoplay dialog.
        player.pause().stop().destroy();
        page.resume();

        // Type 6 is the autoplay dialog titled "Siguiente capítulo".
        PlaybackDialogFragment next = dialogOfType(show, 6);
        assertEquals("Siguiente capítulo", ((TextView) next.getDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The auto_play_timer countdown (on by default) runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Intent second = Session.started(ActividadPlayer.class);
        // The next episode is 2x02, resolved from its vidoza link.
        assertEquals(2, played(second).getTemporada());
        assertEquals(2, played(second).getCapitulo());
        assertTrue(played(second).getFileUrl(), played(second).getFileUrl().matches(VIDOZA_FILE));
        // The server then records episode 5005 as seen by Ana.
        waitUntil(() -> site.server.seen("anatorres", 5005));
    }

    @Test
    public void queuedVideosAreResolvedAndPlayedOneAfterTheOther() {
        Session.logIn(site, false);
        // A bare FragmentActivity is enough to host the queue, with no title page.
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VideoDatabase db = VideoDatabase.getInstance(activity);
        // Clearing every stored video first leaves exactly the two inserted below in the queue.
        for (String url : db.getAllVideos().keySet()) db.deleteVideo(url);
        db.insertVideo(new Video().setTitle("Marte Rojo").setServerUrl("https://vidoza.net/vz11mr0jo2ab"));
        db.insertVideo(new Video().setTitle("Marte Rojo").setServerUrl("https://streamplay.to/spm4r73r0j01"));

        Utils.queueAllVideos(activity);
        // The videos play in insertion order, each resolved to its host's file: vidoza first, then
        // streamplay.
        Intent first = Session.started(ActividadPlayer.class);
        assertTrue(played(first).getFileUrl(), played(first).getFileUrl().startsWith("https://str27.vidoza.net/files/"));
        Intent second = Session.started(ActividadPlayer.class);
        assertTrue(played(second).getFileUrl(), played(second).getFileUrl().startsWith("https://sp3.streamplay.to/files/"));
        // The stored videos are removed again, leaving the table empty.
        for (String url : db.getAllVideos().keySet()) db.deleteVideo(url);
    }

    @Test
    public void withADeviceConnectedTheChromecastChoicePlaysTheFileOnIt() {
        Session.logIn(site, false);
        // What ActividadPrincipal sets once Play services answer; Robolectric's device has none.
        MyAPP.castReady = true;
        // Starts a cast session, so the choice dialog offers Chromecast.
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().startSession(new Intent());
        ActividadContenido title = open(FILM, "El Último Tren", 3101);
        linkRow(title, "vidoza", null).performLongClick();
        View cast = dialogOfType(title, 3).getDialog().findViewById(R.id.tv_cast);
        assertEquals(View.VISIBLE, cast.getVisibility());
        cast.performClick();
        // Casting starts the cast controller screen, which is built and must be on screen.
        assertTrue(Robolectric.buildActivity(ActividadCastController.class, Session.started(ActividadCastController.class)).setup().get().getWindow().getDecorView().isShown());
        // The file sent to the device is the one vidoza serves, named with the film's title.
        MediaInfo media = CastContext.getSharedInstance(title).getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        assertTrue(media.getContentId(), media.getContentId().matches(VIDOZA_FILE));
        assertEquals("El Último Tren", media.getMetadata().getString(MediaMetadata.KEY_TITLE));

        // The mini controller of the title and search screens names what the device plays.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tren");
        // A second title page, from the same intent, and a search screen both carry the cast mini
        // controller.
        for (FragmentActivity screen : new FragmentActivity[]{Robolectric.buildActivity(ActividadContenido.class, page.getIntent()).setup().get(),
                Robolectric.buildActivity(ActividadBusqueda.class, search).setup().get()}) {
            View mini = screen.getSupportFragmentManager().findFragmentById(R.id.cast_mini_controller).getView();
            assertEquals(View.VISIBLE, mini.getVisibility());
            assertEquals("El Último Tren", ((TextView) mini).getText().toString());
        }
    }

    @Test
    public void noAdEverArrivesAndPlaybackGoesOnWithoutOne() {
        Session.logIn(site, false);
        ActividadContenido title = open(FILM, "El Último Tren", 3101);
        ViewGroup ads = title.findViewById(R.id.ll_ads_contenido);
        // The last child of the page's ad container is the AppLovin view waiting for an ad.
        assertTrue(ads.getChildAt(ads.getChildCount() - 1) instanceof AppLovinAdView);
        linkRow(title, "vidoza", null).performClick();
        Session.started(ActividadPlayer.class);
        // Back from the player: the interstitial due on return has not arrived, nothing shows.
        page.pause().resume();
        // With no ad having arrived, no dialog covers the page, and a second tap plays again.
        assertNull(dialog(title));
        linkRow(title, "vidoza", null).performClick();
        Session.started(ActividadPlayer.class);
    }
}
