/*
 * Takes one video from its link page to playback. startAction stores the wanted action and asks
 * VideoMan for the server URL, and the answers come back through the ResolveListener callbacks.
 * onLinkResolved turns DEFAULT or CHOOSE into a concrete step, processServerUrl either opens the
 * browser or requests the direct file URL, and onLinksFound hands the video to PlaybackLauncher to
 * play, download or cast. A PlaybackDialogFragment tagged "dialog" shows progress, its screen
 * chosen by dialogScreen, and AppLovin interstitials are shown around these steps or deferred to
 * resume through showAdOnReturn. The host must forward pause and resume so dialogs and deferred
 * ads only appear while it is visible; a background handler skips dialogs, ads and toasts.
 */
package com.RaltaTro.Megadede;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RaltaTro.Megadede.Actividades.ActividadCastController;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Fragmentos.PlaybackDialogFragment;
import com.RaltaTro.Megadede.Servers.VideoServer;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Keeps the state of one load at a time: a new startAction overwrites video, action, choose and
 * dialogScreen, so a callback from an older load acts on the newest video.
 */
public class VideoActionHandler implements ResolveListener {

    private Context context;
    public Video video;

    /**
     * One of the PlaybackLauncher codes; DEFAULT is replaced by a concrete code in onLinkResolved,
     * and CHOOSE waits for performAction from the chooser dialog.
     */
    private short action;

    /**
     * Every launcher casts the given context to Activity, so callers must pass an Activity; each
     * records the video through MyAPP.saveLastVideo except a download with choose set.
     */
    public final static class PlaybackLauncher {
        /**
         * DEFAULT and CHOOSE are never launched directly; only onLinkResolved interprets them.
         */
        public static final short REPRODUCIR = 0, DESCARGAR = 1, NAVEGADOR = 2, CHROMECAST = 3, DEFAULT = 4, CHOOSE = 5;

        /**
         * Opens the play URL, the server page rather than the file URL, and logs a view_item
         * analytics event with the trimmed title as value.
         */
        public static void abrirNavegador(Context context, Video video, boolean choose) {
            Utils.forActivity((Activity) context).openUrl(video.getPlayUrl(), choose);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Link");
            bundle.putString("value", video.getTrimmedTitle());
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Navegador");
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

            MyAPP.getInstance().saveLastVideo(video);
        }

        /**
         * A series episode is marked watched only when a page token is known; a null token just
         * skips the marking.
         */
        public static void playLocal(Context context, Video video, boolean choose, String token) {
            Utils.forActivity((Activity) context).openVideo(video, choose);

            MyAPP.getInstance().saveLastVideo(video);
            if (video.getType() == Video.TYPE_SERIES) {
                if (token != null)
                    Utils.updateWatchedState(video.getCapituloId(), 1, token);
            }
        }

        public static void descargarVideo(Context context, Video video, boolean choose, String token) {
            // With choose set, Utils.downloadVideo handles the download on its own. The last
            // video is not saved and no episode is marked.
            if (choose) Utils.downloadVideo(video, context);
            else {
                Utils.forActivity((Activity) context).requestDownload(video, false);
                MyAPP.getInstance().saveLastVideo(video);

                if (video.getType() == Video.TYPE_SERIES) {
                    if (token != null)
                        Utils.updateWatchedState(video.getCapituloId(), 1, token);
                }
            }
        }

        /**
         * Needs an already connected cast session; it sends the direct file URL with metadata and
         * opens ActividadCastController once the receiver reports status.
         */
        public static void castVideo(Context context, final Video video, String token) {
            final Activity actividad = (Activity) context;

            CastContext mCastContext = CastContext.getSharedInstance(context);

            CastSession mSession;
            try {
                mSession = mCastContext.getSessionManager().getCurrentCastSession();
                if (mSession != null) {
                    MediaMetadata videoMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

                    // Movies get the title alone; an episode titled "Show" for season 2, episode 5
                    // becomes "Show 2x5", with the season and episode also stored as numbers.
                    if (Video.TYPE_MOVIE == video.getType()) {
                        videoMetadata.putString(MediaMetadata.KEY_TITLE, video.getTrimmedTitle());
                        videoMetadata.putString(MediaMetadata.KEY_SUBTITLE, "");
                    } else {
                        videoMetadata.putString(MediaMetadata.KEY_TITLE, video.getTrimmedTitle() + " " + video.getTemporada() + "x" + video.getCapitulo());
                        videoMetadata.putString(MediaMetadata.KEY_SERIES_TITLE, video.getTrimmedTitle());
                        videoMetadata.putInt(MediaMetadata.KEY_SEASON_NUMBER, video.getTemporada());
                        videoMetadata.putInt(MediaMetadata.KEY_EPISODE_NUMBER, video.getCapitulo());
                        videoMetadata.putString(MediaMetadata.KEY_SUBTITLE, video.getSubtitle());
                    }

                    videoMetadata.putString(MediaMetadata.KEY_STUDIO, " ");
                    // The same image is added twice.
                    videoMetadata.addImage(new WebImage(Uri.parse(video.getImgUrl())));
                    videoMetadata.addImage(new WebImage(Uri.parse(video.getImgUrl())));
                    // The Referer from the resolved headers is copied into both the metadata and
                    // the custom data so the receiver can send it; it is null when the video has
                    // no headers.
                    String referer = video.getHeaders() != null ? video.getHeaders().get("Referer") : null;
                    if (referer != null)
                        videoMetadata.putString("Referer", referer);

                    // JSONObject.put can throw JSONException, which is caught below and only
                    // printed.
                    MediaInfo mediaInfo = new MediaInfo.Builder(video.getFileUrl())
                            .setContentType("video/*")
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            .setMetadata(videoMetadata)
                            .setCustomData(new JSONObject().put("Referer", referer))
                            .build();
                    final RemoteMediaClient remoteMediaClient = mSession.getRemoteMediaClient();
                    if(remoteMediaClient == null) {
                        Toast.makeText(actividad, "Tu dispositivo chromecast no está preparado para recibir contenido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The listener removes itself on the first status update, so the controller
                    // activity starts once per cast load.
                    remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
                        @Override
                        public void onStatusUpdated() {
                            Intent intent = new Intent(actividad, ActividadCastController.class);
                            actividad.startActivity(intent);
                            remoteMediaClient.removeListener(this);
                        }

                        @Override
                        public void onMetadataUpdated() {
                        }

                        @Override
                        public void onQueueStatusUpdated() {
                        }

                        @Override
                        public void onPreloadStatusUpdated() {
                        }

                        @Override
                        public void onSendingRemoteMediaRequest() {
                        }

                        @Override
                        public void onAdBreakStatusUpdated() {
                        }
                    });
                    // Starts playback on the receiver right away from position 0.
                    remoteMediaClient.load(mediaInfo, true, 0);
                    MyAPP.getInstance().saveLastVideo(video);
                    if (video.getType() == Video.TYPE_SERIES)
                        Utils.updateWatchedState(video.getCapituloId(), 1, token);
                } else {
                    Toast.makeText(actividad, "No estás conectado a ningún dispositivo chromecast", Toast.LENGTH_SHORT).show();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                Toast.makeText(actividad, "Ha ocurrido un error al iniciar la conexión", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Screen number given to PlaybackDialogFragment.newInstance: 1 after startAction, 2 once
     * loading starts, 3 for the action chooser, 4 while retrying links, 6 after a launch or the
     * browser.
     */
    private short dialogScreen = 1;
    /**
     * The dialog this handler last built; null after closeDialog, which makes showAutoPlay build a
     * new one.
     */
    private PlaybackDialogFragment vp = null;
    public VideoActionHandler(Context c) {
        context = c;
        // The interstitial is only created for a FragmentActivity.
        if (c instanceof FragmentActivity)
            interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(c), c);
    }

    /**
     * True for a handler with no UI: refreshDialog and closeDialog return at once, and no
     * interstitial is created.
     */
    private boolean background = false;

    /**
     * With background set, even a FragmentActivity gets no interstitial, so every ad path below is
     * guarded by background or isAdFree before touching interstitialAd.
     */
    public VideoActionHandler(Context c, boolean background) {
        this.background = background;
        context = c;
        if (c instanceof FragmentActivity && !background)
            interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(c), c);
    }

    /**
     * showAdOnReturn is set when an ad was wanted but none was cached; the next resume then shows
     * the interstitial.
     */
    private boolean shouldDisplayAd = false, showAdOnReturn = false;

    /**
     * Returns null without a context or video; otherwise the new dialog, which is null for a
     * background handler.
     */
    public PlaybackDialogFragment startAction(Video v, short requestedAction) {
        if (context == null)
            return null;
        if (v == null) return null;

        action = requestedAction;
        video = v;
        // Only a CHOOSE load sets choose again, in onLinkResolved.
        choose = false;

        dialogScreen = 1;
        // Asynchronous. The result comes back through onLinkResolved or onError.
        VideoMan.getInstance(context).getServerUrl(v.getPddUrl(), this);
        // The request is sent before the dialog is built, so a fast callback can already replace
        // screen 1.
        return refreshDialog();
    }

    public PlaybackDialogFragment startPlayback(Video v) {
        return startAction(v, PlaybackLauncher.DEFAULT);
    }

    public void processServerUrl() {
        // Every action except the browser needs the direct file URL, which arrives in
        // onLinksFound. The browser opens the server URL as it is. A host with its own class in
        // Servers is resolved by VideoMan; any other host goes to the descriptors API.
        if (action != PlaybackLauncher.NAVEGADOR) {
            // The ad is not involved here because onLoadingStarted and onLinksFound handle it for
            // this path.
            shouldDisplayAd = false;
            if (VideoServer.createVideoFetcherInstance(video.getPlayUrl()) != null)
                VideoMan.getInstance(context).getFileUrl(video.getPlayUrl(), this);
            else
                LinkResolver.getInstance(context).resolveWithServer(video.getEnlace().getServer().toLowerCase(), video.getPlayUrl(), this);
        } else {
            shouldDisplayAd = false;

            // Premium users and background loaders (which have no interstitial) skip the ad. If
            // no ad is loaded yet, the browser opens now and the interstitial is shown in resume
            // instead. Otherwise the browser opens only after the ad is hidden.
            if (background || UserData.getInstance().isAdFree()) {
                // The dialog is closed before leaving the app; screen 6 with showDialogOnResume
                // brings the series dialog back when the user returns.
                closeDialog();
                PlaybackLauncher.abrirNavegador(context, video, choose);
                showDialogOnResume = true;
                dialogScreen = 6;
            } else {
                // With a cached ad, the ad is shown first and the browser opens only from
                // adHidden, so the user sees the ad before leaving.
                AppLovinAd ad = MyAPP.getInstance().takeCachedAd();
                if (ad == null) {
                    closeDialog();
                    PlaybackLauncher.abrirNavegador(context, video, choose);
                    showDialogOnResume = true;
                    dialogScreen = 6;
                    showAdOnReturn = true;
                } else {
                    interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
                        @Override
                        public void adDisplayed(AppLovinAd appLovinAd) {

                        }

                        @Override
                        public void adHidden(AppLovinAd appLovinAd) {
                            closeDialog();
                            PlaybackLauncher.abrirNavegador(context, video, choose);
                            showDialogOnResume = true;
                            dialogScreen = 6;
                        }
                    });
                    interstitialAd.showAndRender(ad);
                }
            }
        }
    }

    /**
     * Asks VideoMan for the next link of the same video; its answer arrives through setToken and
     * onVideoSelected, which restarts with the default action. Screen 4 is shown meanwhile.
     */
    public void retryLinks() {
        if (context == null)
            return;
        VideoMan.getInstance(context).getNextLink(video, this);
        dialogScreen = 4;
        refreshDialog();
    }

    /**
     * Only stores the code; nothing runs until processServerUrl or a callback reads it.
     */
    public void setRequestedAction(short a) {
        action = a;
    }

    /**
     * Called with the user's pick from the chooser dialog; choose stays true from onLinkResolved.
     */
    public void performAction(short action) {
        this.action = action;
        processServerUrl();
    }

    /**
     * Replaces any shown dialog with a new one for the current dialogScreen. The transaction is
     * begun before closeDialog, which commits its own removal separately.
     */
    private PlaybackDialogFragment refreshDialog() {
        if (background) return null;

        FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        closeDialog();

        vp = PlaybackDialogFragment.newInstance(dialogScreen);
        vp.setListener(this);

        // While paused, the dialog is not shown. It is shown again only through showAutoPlay in
        // resume, which requires a series video.
        if (!paused)
            vp.show(ft, "dialog");
        else
            showDialogOnResume = true;

        return vp;
    }

    /**
     * Two steps: dismiss the tracked dialog, deferred through dismissOnResume when it is not
     * resumed, then remove any fragment still tagged "dialog", such as one left by another
     * handler.
     */
    private void closeDialog() {
        if (background) return;
        if (vp != null) {
            if (vp.isResumed())
                vp.dismiss();
            else
                vp.dismissOnResume();
        }
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        Fragment dialog = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("dialog");

        if (dialog != null) {
            if (context != null && !((FragmentActivity) context).isFinishing()) {
                try {
                    // Committing after the activity saved its state throws IllegalStateException;
                    // the dialog is then dismissed on its next resume instead.
                    fm.beginTransaction().remove(dialog).commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    ((PlaybackDialogFragment) dialog).dismissOnResume();
                }
            } else {
                ((PlaybackDialogFragment) dialog).dismissOnResume();
            }
        }
        vp = null;
    }

    /**
     * Stops VideoMan's running task and drops the dialog; onError also calls it after showing the
     * message.
     */
    public void cancelActions() {
        VideoMan.getInstance(context).cancelRunningTask();
        closeDialog();
    }

    /**
     * Kept so a new error cancels the previous toast instead of queueing behind it.
     */
    private Toast errorMessage;
    /**
     * Page token received through setToken and passed to the launchers to mark an episode watched;
     * null until one arrives.
     */
    private String token;

    /**
     * showDialogOnResume is set after a launch or when a dialog was built while paused, and is
     * consumed by showAutoPlay.
     */
    private boolean paused = false, showDialogOnResume = false;

    public void pause() {
        paused = true;
    }

    /**
     * A pending ad takes this resume; the dialog then waits for the resume after the ad.
     */
    public void resume() {
        paused = false;

        // A pending ad takes priority, so the auto-play dialog is skipped on that resume; it
        // comes on the resume after the ad, or now when no ad is ready.
        if (showAdOnReturn) {
            showAdOnReturn = false;
            if (interstitialAd.isAdReadyToDisplay()) interstitialAd.show();
            else showAutoPlay();
        } else {
            showAutoPlay();
        }
    }

    /**
     * Only series videos get the dialog back: after a launch (screen 6) or with no dialog it is
     * rebuilt, otherwise the stored dialog is shown again.
     */
    private void showAutoPlay() {
        if (showDialogOnResume && video != null && video.getType() == Video.TYPE_SERIES) {
            showDialogOnResume = false;
            if (dialogScreen == 6 || vp == null) {
                refreshDialog();
            } else {
                vp.show(((FragmentActivity) context).getSupportFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Null when the context is not a FragmentActivity or the handler runs in background.
     */
    AppLovinInterstitialAdDialog interstitialAd;

    /**
     * Stores the resolved server URL on the link before choosing what to do with it.
     */
    @Override
    public void onLinkResolved(String url) {
        video.getEnlace().setUrl(url);
        boolean chromecastReady = false;
        // The cast framework is only touched when MyAPP.castReady is set; the CastContext is then
        // kept for later loads.
        if (MyAPP.castReady)
            try {
                if (mCastContext == null)
                    mCastContext = CastContext.getSharedInstance(context);
                if (mCastContext != null && (mCastContext.getCastState() == CastState.CONNECTED))
                    chromecastReady = true;
            } catch (RuntimeException e) {
                Log.d("P-Log", e.getMessage());
            }
        // choose stays true for the rest of this load, so the later play or download call gets
        // choose == true. The chooser dialog (screen 3) reports the pick back through
        // performAction.
        if (action == PlaybackLauncher.CHOOSE) {
            choose = true;
            dialogScreen = 3;
            refreshDialog();
            Log.d("P-Log", "Mostrando dialogo de seleccion de accion");
        } else if (action == PlaybackLauncher.DEFAULT) {
            // A URL with a VideoServer number above 0 plays in the app, or casts when a device is
            // connected; any other URL opens in the browser.
            if (VideoServer.getServerNumber(url) > 0) {
                action = PlaybackLauncher.REPRODUCIR;
                if (chromecastReady)
                    action = PlaybackLauncher.CHROMECAST;
            } else {
                action = PlaybackLauncher.NAVEGADOR;
            }
            Log.d("P-Log", "Mostrando dialogo con la accion por defecto");
            processServerUrl();
        } else {
            // REPRODUCIR, DESCARGAR, CHROMECAST and NAVEGADOR go straight through performAction.
            performAction(action);
        }
    }

    /**
     * Receives the direct file URL; empty or null headers keep the video's previous ones.
     */
    @Override
    public void onLinksFound(String fileUrl, HashMap<String, String> headers) {
        video.setFileUrl(fileUrl);
        if (headers != null && !headers.isEmpty())
            video.setHeaders(headers);
        // While the interstitial is on screen, the launch waits for adHidden so the player does
        // not open beneath the ad.
        if (!background && interstitialAd.isShowing()) {
            interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {

                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    closeDialog();
                    // Only play, download and cast launch here; any other code just closes the
                    // dialog.
                    switch (action) {
                        case PlaybackLauncher.REPRODUCIR:
                            PlaybackLauncher.playLocal(context, video, choose, token);
                            break;
                        case PlaybackLauncher.DESCARGAR:
                            PlaybackLauncher.descargarVideo(context, video, choose, token);
                            break;
                        case PlaybackLauncher.CHROMECAST:
                            PlaybackLauncher.castVideo(context, video, token);
                            break;
                    }
                    // Screen 6 together with showDialogOnResume makes resume rebuild the dialog
                    // when the user returns from the player.
                    showDialogOnResume = true;
                    dialogScreen = 6;
                }
            });
        } else {
            closeDialog();
            // Same launch as the ad branch above, run at once when no ad is showing.
            switch (action) {
                case PlaybackLauncher.REPRODUCIR:
                    PlaybackLauncher.playLocal(context, video, choose, token);
                    break;
                case PlaybackLauncher.DESCARGAR:
                    PlaybackLauncher.descargarVideo(context, video, choose, token);
                    break;
                case PlaybackLauncher.CHROMECAST:
                    PlaybackLauncher.castVideo(context, video, token);
                    break;
            }
            showDialogOnResume = true;
            dialogScreen = 6;
        }
    }

    /**
     * True from a CHOOSE load until the next startAction; the launchers pass it on to choose how
     * the video opens.
     */
    private boolean choose;
    private CastContext mCastContext;

    /**
     * Shows screen 2 and, for users without the ad-free offer, an interstitial while the link
     * resolves; with no cached ad the ad is deferred to the next resume.
     */
    @Override
    public void onLoadingStarted() {
        if (!background) {
            dialogScreen = 2;
            refreshDialog();
            if (!UserData.getInstance().isAdFree()) {
                AppLovinAd ad = MyAPP.getInstance().takeCachedAd();
                if (ad == null) {
                    showAdOnReturn = true;
                } else {
                    interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
                        @Override
                        public void adDisplayed(AppLovinAd appLovinAd) {

                        }

                        @Override
                        public void adHidden(AppLovinAd appLovinAd) {
                            // The ad was seen, so resume does not show another one.
                            showAdOnReturn = false;
                        }
                    });
                    interstitialAd.showAndRender(ad);
                }
            }
        }
    }

    /**
     * The toast and cancel only happen for a foreground FragmentActivity; the report for code 12
     * is sent even in background.
     */
    @Override
    public void onError(int code) {
        if (!background) {
            if (context != null && context instanceof FragmentActivity) {
                if (errorMessage != null && errorMessage.getView() != null)
                    errorMessage.cancel();
                errorMessage = Toast.makeText(context, ErrorMessages.getMessage((Activity) context, code), Toast.LENGTH_SHORT);
                errorMessage.show();
                cancelActions();
            }
        }

        // Code 12 also files a broken-link report for the video's link.
        if (code == 12) reportarEnlace(video.getEnlaceId());
    }

    /**
     * Restarts with DEFAULT, so the action requested for the previous link is not kept.
     */
    @Override
    public void onVideoSelected(Video v) {
        video = v;
        startPlayback(v);
    }

    @Override
    public void setToken(String rtoken) {
        token = rtoken;
    }

    // Reads the form token from the report page and submits the broken-link report
    void reportarEnlace(final long idEnlace) {
        // An id of 0 skips the report.
        if (idEnlace == 0) return;

        // Runs on AsyncTask's background executor because both requests use the network.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                HttpRequest page = new HttpRequest();
                // Any nonzero result from fetch ends the report without posting.
                if (page.fetch("https://www.megadede.com/reports/create/11/" + idEnlace) != 0)
                    return;
                String tag = "<input name=\"_token\" type=\"hidden\" value=\"";
                // If the tag is absent, indexOf returns -1 and start lands at tag.length() - 1; if
                // no closing quote follows either, end is -1 and the check below stops the
                // report.
                int start = page.getBody().indexOf(tag) + tag.length();
                int end = page.getBody().indexOf("\">", start);
                if (start > end) return;
                String rtoken = page.getBody().substring(start, end);

                // Form body built around the scraped token, e.g. a token "abc" gives
                // "_token=abc&motivo=11&info=".
                String body = "_token=" + rtoken + "&motivo=11&info=";

                // Posts the form to the same report address, passing the scraped token along with
                // the body.
                HttpRequest.execute("https://www.megadede.com/reports/create/11/" + idEnlace, body, rtoken);
            }
        });
    }
}
