/*
 * Application object that owns process-wide state: a static self-reference, a cookie manager
 * backed by a persistent store and set as the JVM default, the download manager, and one preloaded
 * AppLovin interstitial. loadInterstitialAd and takeCachedAd keep that ad slot refilled. The last
 * played video and its position persist in the "LastVideoInfo" preferences, and getLastVideo
 * rebuilds the video from them. onCreate sets the instance first, then starts the libraries and,
 * on Android 8 and later, creates the download and message notification channels.
 */
package com.RaltaTro.Megadede;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.RaltaTro.Megadede.Downloader.bizs.DownloadManager;
import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Servicios.WifiJobCreator;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.evernote.android.job.JobManager;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class MyAPP extends Application {
    public static String lastPlayedUrl = "";
    public static boolean castReady, canReport, premium, canUseChromecast;
    public static String secret;
    public CookieManager cookieManager;
    public boolean adReady = false;
    public DownloadManager downloader;
    public PersistentCookieStore cookieStore;
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static MyAPP instance;
    /**
     * Holds at most one loaded interstitial, and is null while a load is pending or after
     * takeCachedAd has handed it out.
     */
    private AppLovinAd cachedAd = null;

    public static MyAPP getInstance() {
        return instance;
    }

    private void loadInterstitialAd(){
        AppLovinSdk.getInstance( this ).getAdService().loadNextAd( AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {

            @Override
            public void adReceived(AppLovinAd ad) {
                cachedAd = ad;
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                // A failed load is requested again straight away, so the loop runs until an ad
                // arrives.
                loadInterstitialAd();
            }

        });
    }

    /**
     * Hands out the ad, clears the slot and starts the next load, so the next caller usually finds
     * one ready. When the slot is empty it returns null and starts no new load, leaving the one
     * already pending.
     */
    public AppLovinAd takeCachedAd(){
        if(cachedAd != null) {
            AppLovinAd ad = cachedAd;
            cachedAd = null;
            loadInterstitialAd();
            return ad;
        } else {
            return null;
        }
    }


    /**
     * Kept in the same "LastVideoInfo" file as the video fields, and getLastPosition reads it back
     * with a default of 0.
     */
    public void saveLastPosition(long lastPosition) {
        SharedPreferences prefs = getSharedPreferences("LastVideoInfo", MODE_PRIVATE);
        prefs.edit().putLong("LastPosition", lastPosition).apply();
    }

    /**
     * Each key gets its own editor and apply(), so every write is committed on its own and
     * asynchronously. Most fields come from the video's Enlace.
     */
    public void saveLastVideo(Video vid) {
        SharedPreferences prefs = getSharedPreferences("LastVideoInfo", MODE_PRIVATE);
        prefs.edit().putString("Titulo", vid.getTrimmedTitle()).apply();
        prefs.edit().putString("URL_imagen", vid.getImgUrl()).apply();
        prefs.edit().putString("URL_imagen_grande", vid.getBigImgUrl()).apply();
        prefs.edit().putString("URL_enlace", vid.getPddUrl()).apply();
        prefs.edit().putString("URL_container", vid.getContainerUrl()).apply();
        prefs.edit().putString("Server", vid.getEnlace().getServer()).apply();
        prefs.edit().putString("Uploader", vid.getEnlace().getUploader()).apply();
        prefs.edit().putString("Idioma", vid.getEnlace().getLanguage()).apply();
        prefs.edit().putString("Sub", vid.getEnlace().getSubtitles()).apply();
        prefs.edit().putLong("ID_capitulo", vid.getCapituloId()).apply();
        prefs.edit().putLong("ID_enlace", vid.getEnlace().getId()).apply();
        prefs.edit().putString("Calidad_Video", vid.getEnlace().getVideoQuality()).apply();
        prefs.edit().putString("Calidad_Audio", vid.getEnlace().getAudioQuality()).apply();
        prefs.edit().putInt("Reports", vid.getEnlace().getReports()).apply();
        prefs.edit().putString("URL_server", vid.getEnlace().getEmbedUrl()).apply();

        if(vid.getType() == Video.TYPE_SERIES){
            prefs.edit().putString("Subtitulo", vid.getSubtitle()).apply();
            prefs.edit().putInt("Temporada", vid.getTemporada()).apply();
            prefs.edit().putInt("Capitulo", vid.getCapitulo()).apply();
            prefs.edit().putString("Next_cap", vid.getNexturl()).apply();
        } else {
            // Non-series videos overwrite the episode keys with "" and 0, so a film saved after an
            // episode does not inherit that episode's season, number or next-episode link.
            prefs.edit().putString("Subtitulo", "").apply();
            prefs.edit().putInt("Temporada", 0).apply();
            prefs.edit().putInt("Capitulo", 0).apply();
            prefs.edit().putString("Next_cap", "").apply();
        }
    }

    public long getLastPosition() {
        SharedPreferences prefs = getSharedPreferences("LastVideoInfo", MODE_PRIVATE);
        return prefs.getLong("LastPosition", 0);
    }

    /**
     * Rebuilds the Enlace and then the Video from the saved keys. Missing keys read as "" or 0,
     * except Next_cap, which reads as "error". The saved "Titulo" is the trimmed title, and no
     * video type is stored or restored here.
     */
    public Video getLastVideo() {
        SharedPreferences prefs = getSharedPreferences("LastVideoInfo", MODE_PRIVATE);
        Enlace enlace = new Enlace().setPddUrl(prefs.getString("URL_enlace", ""))
                .setUploader(prefs.getString("Uploader", ""))
                .setServer(prefs.getString("Server", ""))
                .setLanguage(prefs.getString("Idioma", ""))
                .setSubtitles(prefs.getString("Sub", ""))
                .setCapituloId(prefs.getLong("ID_capitulo", 0))
                .setId(prefs.getLong("ID_enlace", 0))
                .setVideo(prefs.getString("Calidad_Video", ""))
                .setAudio(prefs.getString("Calidad_Audio", ""))
                .setReports(prefs.getInt("Reports", 0))
                .setUrl(prefs.getString("URL_server", ""));

        return new Video()
                .setTitle(prefs.getString("Titulo", ""))
                .setSubtitle(prefs.getString("Subtitulo", ""))
                .setContainerUrl(prefs.getString("URL_container", ""))
                .setTemporada(prefs.getInt("Temporada", 0))
                .setCapitulo(prefs.getInt("Capitulo", 0))
                .setImgUrl(prefs.getString("URL_imagen", ""))
                .setBigImgUrl(prefs.getString("URL_imagen_grande", ""))
                .setNextUrl(prefs.getString("Next_cap", "error"))
                .setEnlace(enlace);
    }

    /**
     * Creates the store and manager only on the first call and reuses them afterwards. Each call
     * still re-registers the manager as the process-wide CookieHandler, with ACCEPT_ALL taking
     * cookies from any domain.
     */
    public CookieManager setupCookieManager() {
        if(cookieStore == null)
            cookieStore = new PersistentCookieStore(this);
        if(cookieManager == null)
            cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);

        CookieHandler.setDefault(cookieManager);
        return cookieManager;
    }

    @Override
    public void onCreate() {
        // Set before any library setup, so code run during those calls can already reach
        // getInstance.
        instance = this;

        JobManager.create(this).addJobCreator(new WifiJobCreator());
        AppLovinSdk.initializeSdk(this);
        setupCookieManager();
        FlowManager.init(this);
        // Sets the download manager's max task count to 3 and keeps it for use across the app.
        downloader = DownloadManager.getInstance(this).setMaxTasks(3);
        loadInterstitialAd();

        // NotificationChannel exists only from API 26. "megadede" is the downloads channel and
        // "mensajes" is the one MessagingService posts to.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("megadede", "Descargas", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notificationes sobre el progreso de las descargas en curso");
            // This overrides the DEFAULT importance passed to the constructor, giving downloads
            // LOW and messages HIGH. Re-creating an existing channel id does not change its
            // importance.
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            if(notificationManager != null)
                notificationManager.createNotificationChannel(channel);

            channel = new NotificationChannel("mensajes", "Notificaciones", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notificationes sobre actualizaciones o del estado de la web");
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            if(notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }

        super.onCreate();
    }

}
