/*
 * Runs the app's download flow end to end under Robolectric. openFilm sets the download folder and
 * the served file size, logs in, opens the film's title page and waits for a link's download icon;
 * tapDownload taps that icon and accepts the storage-permission dialog the first time. The app
 * then asks to start DownService, and runStartedService builds and starts it from that recorded
 * intent. Progress is read from the broadcasts recorded by the shadow application (lastProgress,
 * ended), and saved part bytes come from the "downloadParts" database. site.server records the
 * requested byte ranges and can hold transfers or release them. The @After calls
 * releaseFiles(true), the same call the resume test uses to break held connections, so that no
 * transfer stays held after a test.
 */
package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadPlayer;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Downloader.DownService;
import com.RaltaTro.Megadede.Downloader.bizs.DownloadEntry;
import com.RaltaTro.Megadede.Downloader.bizs.DownloadManager;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Elementos.VideoDatabase;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/** Downloading a link from a title's page, the Downloads section, and resuming, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * The title page url that openFilm opens; the film's title, "El Último Tren", also names the
     * downloaded file.
     */
    static final String FILM = "https://www.megadede.com/peli/el-ultimo-tren";
    /** Three parts of the downloader's least part size (512 KiB). */
    static final int FILE_SIZE = 3 * 512 * 1024;

    @Rule
    public SiteRule site = new SiteRule();

    /**
     * The Robolectric application; its files directory holds the download folder.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final File folder = new File(app.getFilesDir(), "Pelis");
    /**
     * Where the finished download is expected: the folder that openFilm picks, with the film's
     * title plus ".mp4".
     */
    final File file = new File(folder, "El Último Tren.mp4");
    /**
     * The service that runStartedService last started; its binder is handed to bind requests in
     * the Downloads test.
     */
    DownService service;
    /** The main screen's intent, from the login. */
    Intent home;

    @After
    public void endDownloads() {
        // Breaks any transfers still held, so none outlives the test.
        site.server.releaseFiles(true);
    }

    /** Logs Ana in, picks the download folder, and opens the film's page once its links show. */
    ActividadContenido openFilm() {
        // apply updates the in-memory preferences at once, before the page reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download_dir", folder.getPath()).apply();
        // The server serves the video file with FILE_SIZE bytes.
        site.server.videoBytes(FILE_SIZE);
        home = Session.logIn(site, false);
        // The url, title and id extras that the title page reads.
        Intent intent = new Intent(app, ActividadContenido.class)
                .putExtra("url", FILM).putExtra("title", "El Último Tren").putExtra("id", 3101);
        ActividadContenido page = Robolectric.buildActivity(ActividadContenido.class, intent).setup().get();
        // Each poll that misses scrolls the links further down.
        waitUntil(() -> downloadIcon(page, "vidoza") != null);
        return page;
    }

    /** The download icon of the first link of the host; scrolls the links down while it is not shown. */
    static View downloadIcon(ActividadContenido page, String host) {
        // Null before the page has inflated its links list, so the caller keeps polling.
        RecyclerView list = page.findViewById(R.id.rv_enlaces);
        if (list == null) return null;
        // Only rows currently laid out are searched, and the first matching one wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView server = row.findViewById(R.id.tv_servidor);
            View icon = row.findViewById(R.id.iv_enlace_download);
            if (icon != null && host.equals(server.getText().toString())) return icon;
        }
        // Scrolls half a screen on each miss, so repeated polls walk down the list.
        list.scrollBy(0, list.getHeight() / 2);
        return null;
    }

    /** Taps the vidoza link's download icon; the first time, grants the storage permission asked for. */
    void tapDownload(ActividadContenido page) {
        // Checked before the tap, because the permission is granted only after the dialog.
        boolean asks = !Utils.forActivity(page).hasStoragePermission();
        downloadIcon(page, "vidoza").performClick();
        if (asks) {
            // Waits for the app's explanatory dialog, recognised by "permiso" in its message.
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("permiso"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // No system prompt runs under Robolectric, so the shadow grants the permissions
            // directly.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /** Runs DownService as the system does for the start intent the app sends; returns that intent. */
    Intent runStartedService() {
        // A one-element array, so that the lambda can store the intent it finds.
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent i;
            // Drains every recorded service start and keeps the last one that carries a "video"
            // extra; the other starts are ignored.
            while ((i = shadowOf(app).getNextStartedService()) != null)
                if (i.hasExtra("video")) started[0] = i;
            return started[0] != null;
        });
        // Runs onCreate and then onStartCommand with flags 0 and startId 1 on that intent.
        service = Robolectric.buildService(DownService.class, started[0]).create().startCommand(0, 1).get();
        return started[0];
    }

    static DownloadEntry entry(String url) {
        // Null when the downloader holds no entry for the url.
        return DownloadManager.getInstance(RuntimeEnvironment.getApplication()).getDownloads().get(url);
    }

    /** The last progress broadcast that DownService sent for the url, or null. */
    Intent lastProgress(String url) {
        // Stays null when no matching progress broadcast has been sent.
        Intent last = null;
        // A copy: the downloader's threads add to the list meanwhile.
        for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
            if (i != null && "UPDATE_PROGRESS_BAR".equals(i.getAction()) && url.equals(i.getStringExtra("url"))) last = i;
        return last;
    }

    boolean ended(String url) {
        // The final broadcast for a url carries the "ended" extra.
        return lastProgress(url) != null && lastProgress(url).hasExtra("ended");
    }

    /** Bytes written into the saved parts of the downloads. */
    long savedPartBytes() {
        // try-with-resources closes the database after each query; COALESCE gives 0 when the parts
        // table has no rows.
        try (SQLiteDatabase db = app.openOrCreateDatabase("downloadParts", 0, null)) {
            return DatabaseUtils.longForQuery(db, "SELECT COALESCE(SUM(downloaded), 0) FROM parts", null);
        }
    }

    /** The text of a view in a row. */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The file as the stand-in serves it. */
    static byte[] served(Video video) throws Exception {
        // Opens the file url as mapped by HttpRequest.route and reads every byte, for a
        // byte-by-byte comparison.
        try (InputStream in = new URL(HttpRequest.route(video.getFileUrl())).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadIconDownloadsTheFileInPartsIntoTheDownloadFolder() throws Exception {
        ActividadContenido page = openFilm();
        tapDownload(page);
        Intent start = runStartedService();
        Video video = (Video) start.getSerializableExtra("video");
        // Waits for the final broadcast of this download.
        waitUntil(() -> ended(video.getPlayUrl()));

        // A set, because the parts are requested in no fixed order: a first request for byte 0
        // alone, then three 512 KiB ranges that end at FILE_SIZE - 1 = 1572863.
        assertEquals(new HashSet<>(Arrays.asList("bytes=0-0", "bytes=0-524287", "bytes=524288-1048575", "bytes=1048576-1572863")),
                new HashSet<>(site.server.fileRanges()));
        assertArrayEquals(served(video), Files.readAllBytes(file.toPath()));
        // The video's database record keeps the file url.
        assertEquals(video.getFileUrl(), VideoDatabase.getInstance(app).findVideoByUrl(video.getPlayUrl()).getFileUrl());
        // The completion notification uses the id sent in the start intent's "id" extra.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(start.getIntExtra("id", -1));
        assertEquals("megadede", done.getChannelId());
        assertEquals("Descarga completada!", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The last progress reports the whole file.
        assertEquals(FILE_SIZE, lastProgress(video.getPlayUrl()).getIntExtra("downloaded", 0));
    }

    @Test
    public void withTheSystemDownloaderThePickedFolderGetsTheRequest() {
        // A "Downloader" preference of "0" makes the app use the system DownloadManager instead of
        // DownService.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Downloader", "0").apply();
        // Granted beforehand, so tapDownload finds no permission dialog to accept.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActividadContenido page = openFilm();
        tapDownload(page);
        ShadowDownloadManager system = shadowOf((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        waitUntil(() -> system.getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(system.getRequest(0));
        // The request's destination is the same file that the app's own downloader would write.
        assertEquals(Uri.fromFile(file), request.getDestination());
        assertTrue(request.getUri().toString(), request.getUri().toString().startsWith("https://str27.vidoza.net/files/"));
        // The system downloader is shadowed, so no byte range reaches the server.
        assertTrue(site.server.fileRanges().isEmpty());
    }

    @Test
    public void downloadsSectionFollowsADownloadPlaysItAndStopsARunningOne() throws Exception {
        ActividadContenido page = openFilm();
        // Holds the transfers, so the download is still running when the Downloads section opens.
        site.server.holdFiles();
        tapDownload(page);
        String url = ((Video) runStartedService().getSerializableExtra("video")).getPlayUrl();
        // Four ranges means the byte-0 request and all three parts have started.
        waitUntil(() -> lastProgress(url) != null && site.server.fileRanges().size() == 4);

        // Binding to DownService from the main screen now yields the running service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownService.class), service.onBind(null));
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, home).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.descargas, 0);
        // A one-element array, so that the lambda can keep the row it found.
        View[] row = new View[1];
        waitUntil(() -> (row[0] = ((RecyclerView) main.findViewById(R.id.rv_descargas)).getChildAt(0)) != null);
        assertEquals("El Último Tren", text(row[0], R.id.tv_descarga_titulo));
        // The size text ends with the formatted total size.
        assertTrue(text(row[0], R.id.tv_descarga_size).endsWith(" / " + Formatter.formatFileSize(main, FILE_SIZE)));
        // The play button stays hidden until the download is complete.
        assertEquals(View.GONE, row[0].findViewById(R.id.iv_descarga_play).getVisibility());

        // Lets the held transfers finish, unlike releaseFiles(true).
        site.server.releaseFiles(false);
        waitUntil(() -> text(row[0], R.id.tv_descarga_porcentaje).equals("100%"));
        row[0].findViewById(R.id.iv_descarga_play).performClick();
        Video played = (Video) Session.started(ActividadPlayer.class).getSerializableExtra("video");
        assertEquals(Uri.fromFile(file).toString(), played.getFileUrl());

        // A second download of the same film, held again, so there is a running one to stop.
        site.server.holdFiles();
        tapDownload(page);
        runStartedService();
        // Stops only once some part bytes have been saved and the row no longer shows 100%.
        waitUntil(() -> savedPartBytes() > 0 && !text(row[0], R.id.tv_descarga_porcentaje).equals("100%"));
        // Stopping removes the row, the file, the saved parts and the downloader's entry.
        row[0].findViewById(R.id.iv_descarga_stop).performClick();
        waitUntil(() -> ((RecyclerView) main.findViewById(R.id.rv_descargas)).getAdapter().getItemCount() == 0);
        waitUntil(() -> !file.exists() && savedPartBytes() == 0);
        assertNull(entry(url));
    }

    @Test
    public void anInterruptedDownloadResumesFromItsPartsWhenWifiIsBack() throws Exception {
        ActividadContenido page = openFilm();
        site.server.holdFiles();
        tapDownload(page);
        Video video = (Video) runStartedService().getSerializableExtra("video");
        // Each part has half its bytes when the connections break.
        waitUntil(() -> savedPartBytes() == FILE_SIZE / 2);
        // Clears earlier job requests, so the next wait sees only the one scheduled after this
        // failure.
        JobManager.instance().cancelAllForTag("OnWifiConnectedJob");
        // Breaks the held connections, so the download fails halfway.
        site.server.releaseFiles(true);
        // The failed download schedules an OnWifiConnectedJob.
        waitUntil(() -> !JobManager.instance().getAllJobRequestsForTag("OnWifiConnectedJob").isEmpty());
        assertFalse(ended(video.getPlayUrl()));

        // Reports a connected Wi-Fi network for the job to find.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JobRequest job = JobManager.instance().getAllJobRequestsForTag("OnWifiConnectedJob").iterator().next();
        // Runs the scheduled job at once through JobProxy.Common instead of waiting for the
        // scheduler.
        assertEquals(Job.Result.SUCCESS, new JobProxy.Common(app, new JobCat(getClass()), job.getJobId()).executeJobRequest(job, null));
        // The job starts DownService again, and that start is run here.
        runStartedService();
        waitUntil(() -> ended(video.getPlayUrl()));

        // subList(4, 8) skips the first attempt's four requests. Each resumed part starts 262144
        // bytes in: 0 + 262144, 524288 + 262144 = 786432 and 1048576 + 262144 = 1310720.
        assertEquals(new HashSet<>(Arrays.asList("bytes=0-0", "bytes=262144-524287", "bytes=786432-1048575", "bytes=1310720-1572863")),
                new HashSet<>(site.server.fileRanges().subList(4, 8)));
        assertArrayEquals(served(video), Files.readAllBytes(file.toPath()));
    }
}
