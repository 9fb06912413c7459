/*
 * Gathers app-wide helpers. They pick a stream link by weighted score and send server requests
 * that mark episodes, media and lists, which are skipped while the user is offline. They choose
 * the download folder and downloader, restart pending downloads when connectivity returns, set up
 * Gson with dates as epoch seconds, and build intents for viewing, sharing and logging out.
 * Instance methods work through the activity field set by forActivity. A download request checks
 * storage permission; without it, a dialog asks for the permission while PermissionWaiter polls
 * and later calls startDownload.
 */
package com.RaltaTro.Megadede;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.RaltaTro.Megadede.Actividades.ActividadLogin;
import com.RaltaTro.Megadede.Actividades.ActividadPlayer;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Downloader.DownloadStarter;
import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Elementos.VideoDatabase;
import com.RaltaTro.Megadede.Servicios.Jobs.WifiConnectedJob;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class Utils {
    /**
     * Both permissions are requested together, but only index 1, the write permission, is ever
     * checked.
     */
    private static String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Host activity for all instance methods; PermissionWaiter reads it from a background thread
     * and stops polling once it is null.
     */
    public Activity activity;

    public Utils() {
    }

    /**
     * Keeps links with at most two reports that are not on three excluded hosts, sorts them
     * best-first with LinkComparator, and returns the top one only if its score reaches 60000. An
     * empty filtered list also gives null.
     */
    public static Enlace pickBestLink(List<Enlace> links, Enlace preferredLink) {

        ArrayList<Enlace> filteredLinks = new ArrayList<>(links.size());
        Iterator<Enlace> it = links.iterator();


        while (it.hasNext()) {
            Enlace link = it.next();
            // A link with more than two reports is dropped outright, so reports can lower a kept
            // link's score by at most 200.
            if (link.getReports() > 2)
                continue;
            // Host names are matched exactly and case-sensitively; a switch on a null String
            // throws NullPointerException.
            switch (link.getServer()) {
                case "vidspot":
                    break;
                case "allmyvideos":
                    break;
                case "playedto":
                    break;
                default:
                    filteredLinks.add(link);
            }
        }
        LinkComparator comparator = new LinkComparator(preferredLink);
        Collections.sort(filteredLinks, comparator);
        // Only a language score of 6, a match with the preferred link's language, clears this bar.
        // Example: spanish audio (4) with spanish subtitles (4) and a host weight of 10 gives
        // 40000+4000+100 = 44100, so null is returned. A preferred-language match with english
        // subtitles gives 60000+3000 = 63000 plus host, which is kept.
        if (filteredLinks.size() != 0 && comparator.score(filteredLinks.get(0)) < 60000)
            return null;
        return (filteredLinks.size() == 0) ? null : filteredLinks.get(0);
    }

    /**
     * Binds the activity that every instance method uses.
     */
    public static Utils forActivity(Activity activity) {
        Utils u = new Utils();
        u.activity = activity;
        return u;
    }

    /**
     * Any nonzero seen marks the episode seen and zero marks it unseen; no request is made while
     * the user is offline.
     */
    public static void updateWatchedState(long id, int seen, String token) {
        String url;
        if (seen == 0)
            url = "https://www.megadede.com/set/episode/" + id + "/" + "unseen";
        else
            url = "https://www.megadede.com/set/episode/" + id + "/" + "seen";

        if (!UserData.getInstance().isOffline())
            HttpRequest.execute(url, "", token);
    }

    /**
     * add_remove equal to -1 removes the media from the list, and any other value adds it;
     * isMovieOrSerie and mediaId go into the path as given.
     */
    public static void toggleMediaInList(long mediaId, long listId, int isMovieOrSerie, int add_remove, String token) {
        String url;
        if (add_remove == -1)
            url = "https://www.megadede.com/set/listamedia/" + listId + "/remove" + "/" + isMovieOrSerie + "/" + mediaId;
        else
            url = "https://www.megadede.com/set/listamedia/" + listId + "/add" + "/" + isMovieOrSerie + "/" + mediaId;

        if (!UserData.getInstance().isOffline())
            HttpRequest.execute(url, "", token);
    }

    /**
     * Sends the text through a plain-text send intent without a chooser.
     */
    public static void shareText(Activity parent, String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        parent.startActivity(shareIntent);
    }

    /**
     * Enqueues every stored video in the map's key order; VideoQueue resolves the first at once
     * and holds the rest until each earlier one is found.
     */
    public static void queueAllVideos(Context context) {

        LinkedHashMap<String, Video> videos = VideoDatabase.getInstance(context).getAllVideos();
        ArrayList<String> keys = new ArrayList<>(videos.keySet());
        VideoQueue vq = VideoQueue.getInstance(context);
        for (int i = 0; i < videos.size(); i++) {
            Video v = videos.get(keys.get(i));
            vq.enqueueVideo(v);
        }
    }

    /**
     * This is the built-in downloader path, which startDownload takes when the Downloader setting
     * is 1.
     */
    public static void downloadVideo(Video video, Context context) {
        DownloadStarter.start(context, video);
    }

    /**
     * Type 0 uses the usermedia/5 path and any other value uses usermedia/4. contentId goes into
     * the path unchanged.
     */
    public static void markContent(String mark, int contentType, int contentId, String token) {
        String middle;
        if (contentType == 0) {
            middle = "https://www.megadede.com/set/usermedia/5/";
        } else
            middle = "https://www.megadede.com/set/usermedia/4/";

        if (!UserData.getInstance().isOffline())
            HttpRequest.execute(middle + contentId + "/" + mark, "", token);

    }

    /**
     * Schedules WifiConnectedJob first, then removes each download the built-in manager holds,
     * keyed by URL.
     */
    public static void clearDownloads(Context context) {
        WifiConnectedJob.schedule();
        com.RaltaTro.Megadede.Downloader.bizs.DownloadManager helper = com.RaltaTro.Megadede.Downloader.bizs.DownloadManager.getInstance(context);

        for (String url :
                helper.getDownloads().keySet()) {
            helper.removeDownload(url);
        }
    }

    public static File getDownloadDir() {
        // The folder picked in the settings (download_dir holds its path), else the public Downloads.
        String picked = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyAPP.getInstance()).getString("download_dir", null);
        File dest = picked != null ? new File(picked) : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // If mkdirs fails, the error is only logged and the path is still returned, so callers may
        // get a folder that does not exist.
        if (!dest.exists() && !dest.mkdirs()) {
            Log.e("Log", "Directory not created");
        }
        return dest;
    }

    /**
     * Run by WifiConnectedJob: on an unmetered network the downloads left pending start again.
     */
    public static void onWifiConnected(Context context) {
        // Restarts only on an unmetered network; when there is no connectivity service, nothing
        // happens.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && !cm.isActiveNetworkMetered())
            com.RaltaTro.Megadede.Downloader.bizs.DownloadManager.getInstance(context).restartPending();
    }

    /**
     * Run by WifiReceiver on every connectivity change: once connected, the downloads left pending
     * start again.
     */
    public static void onNetworkChanged(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any connected network counts here, metered or not, unlike onWifiConnected.
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected())
            com.RaltaTro.Megadede.Downloader.bizs.DownloadManager.getInstance(context).restartPending();
    }

    @Keep
    public static Gson gson() {
        // Dates are written as epoch seconds, the unit the deserializer reads.
        JsonSerializer<Date> ser = new JsonSerializer<Date>() {
            @Override
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                // The integer division drops milliseconds: a time of 1500 ms is written as 1 and
                // read back as 1000 ms.
                return src == null ? null : new JsonPrimitive(src.getTime() / 1000);
            }
        };

        JsonDeserializer<Date> deser = new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return json == null ? null : new Date(json.getAsLong() * 1000);
            }
        };

        // Calendars use the same seconds unit. The time zone is not written, so a calendar read
        // back carries the default zone from Calendar.getInstance.
        JsonSerializer<Calendar> cser = (src, typeOfSrc, context) -> {
            return src == null ? null : new JsonPrimitive(src.getTimeInMillis() / 1000);
        };

        JsonDeserializer<Calendar> cdeser = (json, typeOfT, context) -> {
            Calendar cal = Calendar.getInstance();
            if (json == null)
                return null;
            cal.setTimeInMillis(json.getAsLong() * 1000);
            return cal;
        };

        // A serializer and a deserializer are registered separately for each type, one for each
        // direction.
        return new GsonBuilder().registerTypeAdapter(Date.class, ser).registerTypeAdapter(Date.class, deser)
                .registerTypeAdapter(Calendar.class, cser).registerTypeAdapter(Calendar.class, cdeser)
                .create();
    }

    /**
     * With the Downloader setting at 1, the default, the app's own DownloadStarter is used. Any
     * other value hands the file URL to the system DownloadManager with a visible notification, a
     * media-scanner flag and a file in getDownloadDir. activity must be set.
     */
    final void startDownload(Video v, boolean showToast) {

        if (androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("Downloader", "1").equals("1")) {
            downloadVideo(v, activity);
        } else {
            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new
                    DownloadManager.Request(Uri.parse(v.getFileUrl()));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility
                    (DownloadManager.Request.VISIBILITY_VISIBLE);
            // The extension keeps its dot and runs from the last dot in the whole URL: for a URL
            // ending in a.mp4 it is .mp4.
            String extension = v.getFileUrl().substring(v.getFileUrl().lastIndexOf("."));
            String filename = v.getTrimmedTitle();
            // Series get season and episode appended: title Show, season 2, episode 5 becomes Show
            // 2x5.
            if (v.getType() == Video.TYPE_SERIES)
                filename += " " + v.getTemporada() + "x" + v.getCapitulo();

            request.setTitle(filename);
            // download_dir holds a folder's path, not a public folder's type.
            request.setDestinationUri(Uri.fromFile(new File(getDownloadDir(), filename + extension)));

            downloadManager.enqueue(request);
        }

    }

    /**
     * A file URL becomes a content URI through the app's FileProvider with read access granted,
     * because newer Android versions refuse to pass raw file URIs to other apps. Other URLs are
     * parsed as given. If a file URI cannot be parsed, the error is logged and the intent is
     * returned without data.
     */
    public Intent createViewIntent(String url) {
        Intent chosenIntent = new Intent(Intent.ACTION_VIEW);
        if (url.startsWith("file")) {
            try {
                File f = new File(new URI(url));
                chosenIntent.setData(FileProvider.getUriForFile(activity, "com.RaltaTro.Megadede.provider", f));
                chosenIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else
            chosenIntent.setData(Uri.parse(url));
        return chosenIntent;
    }

    /**
     * Opens the login screen, ActividadLogin by default, then cancels the main tasks, clears any
     * stored cookies and finishes the current activity. With a null activity, nothing is done.
     */
    public void logout(Intent login) {
        if (activity == null)
            return;
        if (login == null)
            login = new Intent(activity, ActividadLogin.class);
        activity.startActivity(login);
        ActividadPrincipal.cancelAllTasks();
        if (MyAPP.getInstance().cookieManager != null && MyAPP.getInstance().cookieManager.getCookieStore() != null) {
            MyAPP.getInstance().cookieManager.getCookieStore().removeAll();
        }
        activity.finish();
    }

    /**
     * With the permission granted, the download starts at once and an optional toast confirms it.
     * Otherwise a dialog that cannot be dismissed leads to the system prompt, while
     * PermissionWaiter polls in the background. The download then begins by itself once permission
     * is granted, without a second tap.
     */
    public void requestDownload(Video v, boolean showToast) {
        if (hasStoragePermission()) {
            startDownload(v, showToast);
            if (showToast)
                Toast.makeText(activity, "Se ha añadido la descarga", Toast.LENGTH_LONG).show();
        } else {
            if (activity != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setPositiveButton("De acuerdo", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestStoragePermission();
                            }
                        })
                        .setTitle("¡Se necesitan permisos!")
                        .setMessage("Para poder descargar vídeos en el dispoitivo se necesita el permiso para acceder a la tarjeta SD. A continuación se le pedirá el permiso")
                        .create();
                alertDialog.show();

                // Waits in the background until the permission is granted, then starts the download
                AsyncTask.execute(new PermissionWaiter(this, v, showToast));
            }
        }
    }

    /**
     * With createChoser set, the app chooser appears even when the user has picked a default
     * handler.
     */
    public void openUrl(String url, boolean createChoser) {
        Intent videoIntent = new Intent(android.content.Intent.ACTION_VIEW);
        videoIntent.setData(Uri.parse(url));
        if (createChoser)
            activity.startActivity(Intent.createChooser(videoIntent, "Completar accion usando"));
        else
            activity.startActivity(videoIntent);

    }

    /**
     * Checks the write permission only, against the bound activity.
     */
    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(activity, permissions[1]) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(activity, permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            // Asks for both permissions together with request code 1, which the activity's
            // permission result callback receives. Nothing is requested when write access is
            // already granted.
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }
    }

    /**
     * With the VideoPlayer setting at 0, the default, the built-in player opens, and the saved
     * position is passed only when the last played video has the same play URL. Any other value
     * opens the file URL through a view intent, wrapped in a chooser on request.
     */
    public void openVideo(Video v, boolean createChooser) {
        Activity parent = activity;
        if (androidx.preference.PreferenceManager.getDefaultSharedPreferences(parent).getString("VideoPlayer", "0").equals("0")) {
            Intent intent = new Intent(parent, ActividadPlayer.class);
            intent.putExtra("video", v);
            if (((MyAPP) parent.getApplication()).getLastVideo().getPlayUrl().equals(v.getPlayUrl())) {
                intent.putExtra("lastPosition", ((MyAPP) parent.getApplication()).getLastPosition());
            }
            parent.startActivity(intent);
        } else {
            Intent videoIntent = createViewIntent(v.getFileUrl());
            if (createChooser) videoIntent = Intent.createChooser(videoIntent, "Abrir con...");
            parent.startActivity(videoIntent);
        }
    }

    /**
     * Orders links best-first by a weighted sum: language times 10000, subtitles times 1000, host
     * times 10, plus 5 for the preferred link's uploader, minus 100 per report when report sorting
     * is on. With host weights up to 20, one language step outweighs every subtitle, host and
     * report difference, and one subtitle step outweighs host, uploader and reports together.
     */
    public static class LinkComparator implements Comparator<Enlace> {
        SharedPreferences prefs;
        Enlace preferred;
        boolean sortByReports;
        boolean sortByServer;

        public LinkComparator(Enlace preferredLink) {
            preferred = preferredLink;
            // Both sorting switches are read once here, so a comparator keeps the settings it was
            // created with.
            prefs = PreferenceManager.getDefaultSharedPreferences(MyAPP.getInstance().getBaseContext());
            sortByReports = prefs.getBoolean("ordenar_enlaces_reports", true);
            sortByServer = prefs.getBoolean("ordenar_enlaces_servidor", true);
        }

        /**
         * Example: spanish audio (4), no subtitles (null gives 5), a host saved at row 2 (12−2 =
         * 10) and 1 report with report sorting on give 40000+5000+100−100 = 45000.
         */
        private int score(Enlace e) {
            int res =
                    languageScore(e.getLanguage()) * 10000
                            + languageScore(e.getSubtitles()) * 1000
                            + hostScore(e.getServer()) * 10;

            // The uploader bonus of 5 only separates links whose other weights are equal.
            if (preferred != null && e.getUploader().equals(preferred.getUploader()))
                res += 5;

            // With report sorting off, reports still filter links in pickBestLink but no longer
            // lower the score.
            if (sortByReports)
                res -= e.getReports() * 100;

            return res;
        }

        private int languageScore(String lang) {
            // A missing language or subtitle scores 5, the same as nulo, which is above every
            // named language except a preferred match.
            if (lang == null)
                return  5;
            // Matching the preferred link's language gives the top weight for both audio and
            // subtitles.
            if(preferred != null && lang.equals(preferred.getLanguage()))
                return 6;
            switch (lang) {
                case "spanish":
                    return 4;
                case "english":
                    return 3;
                case "japanese":
                    return 2;
                case "spanish LAT":
                case "latino":
                    return 1;
                case "nulo":
                    return 5;
                default:
                    return 0;
            }
        }

        private int hostScore(String host) {
            // The preferred link's server gets 20 even when server sorting is off; the comparison
            // ignores case.
            if (preferred != null && host.toLowerCase().equals(preferred.getServer().toLowerCase()))
                return 20;
            if (!sortByServer)
                return 0;
            // ServerOrderDialog saves each host's row (0 for the top one, at most 12 rows) keyed by
            // the lowercased host name; the weight counts down from 12, and an unsaved host weighs 0.
            return prefs.contains(host.toLowerCase()) ? 12 - prefs.getInt(host.toLowerCase(), 0) : 0;
        }

        @Override
        public int compare(Enlace e1, Enlace e2) {
            // The operands are reversed so that higher scores sort first.
            return score(e2) - score(e1);
        }
    }
}
