/*
 * Runs the app's main screen. A navigation drawer picks a section number, kept in the static
 * currentSection, and MainPagerAdapter reads that number to decide how many tabbed pages the
 * ViewPager shows and which fragment fills each one. onCreate first routes any incoming "url"
 * extra and sends the user to login when there is no cookie handler or no usable user data. It
 * then sets up the toolbar, drawer, banner ad, a Play Services check for casting, and the pager.
 * Switching section cancels the AsyncTasks held in the two shared static lists and rebuilds the
 * adapter; login results, logout and a double back press to exit are also handled here.
 */
package com.RaltaTro.Megadede.Actividades;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.RaltaTro.Megadede.Elementos.RemoteConfigLoader;
import com.RaltaTro.Megadede.Elementos.Update;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Fragmentos.CalendarFragment;
import com.RaltaTro.Megadede.Fragmentos.ContenedorFragment;
import com.RaltaTro.Megadede.Fragmentos.DownloadsFragment;
import com.RaltaTro.Megadede.Fragmentos.FragmentoPlayerShortcut;
import com.RaltaTro.Megadede.Fragmentos.ListasFragment;
import com.RaltaTro.Megadede.Fragmentos.NoAdsFragment;
import com.RaltaTro.Megadede.Fragmentos.SettingsFragment;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.RaltaTro.Megadede.network.ImageLoader;
import com.RaltaTro.Megadede.network.LoginTask;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.net.CookieHandler;
import java.util.ArrayList;

public class ActividadPrincipal extends CustomActivity implements NavigationView.OnNavigationItemSelectedListener, LoginTask.LoginCallback, UpdateCallback {


    /**
     * The last exit-hint toast; onBackPressed only treats a press as "second" when this is
     * non-null.
     */
    private Toast exitToast;
    /**
     * Uptime in milliseconds when exitToast was shown, compared against a 2000 ms window in
     * onBackPressed.
     */
    private long exitToastTime;
    private AppLovinAdView adView;
    /**
     * Looked up again in onResumeFragments, so it stays null until fragments have resumed at least
     * once.
     */
    private FragmentoPlayerShortcut playerShortcut;
    /**
     * Set by the Play Services callback and consumed once in onPostResume, so the cast mini
     * controller is inflated a single time.
     */
    private boolean chromecastReady = false;
    private UserData userData;
    /**
     * Shared by every instance and filled by other code; the cancel helpers below call
     * cancel(true) on each entry but leave the list contents in place.
     */
    public static ArrayList<AsyncTask> loadingTasks = new ArrayList<>();
    public static ArrayList<AsyncTask> backgroundTasks = new ArrayList<>();

    /**
     * cancel(true) also allows interrupting a task whose background work is already running.
     */
    private static void cancelLoadingTasks(){
        if(loadingTasks != null) {
            for (int i = 0; i < loadingTasks.size(); i++) {
                loadingTasks.get(i).cancel(true);
            }
        }
    }

    private static void cancelBackgroundTasks(){
        if(backgroundTasks != null) {
            for (int i = 0; i < backgroundTasks.size(); i++) {
                backgroundTasks.get(i).cancel(true);
            }
        }
    }

    /**
     * Cancels both lists, loading tasks first; refreshPager calls this before building a new
     * adapter.
     */
    public static void cancelAllTasks(){
        cancelLoadingTasks();
        cancelBackgroundTasks();
    }

    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private SmartTabLayout tabLayout;
    /**
     * Static, so every instance and the adapter share it. Values: 0 main, 1 series, 2 movies, 3
     * catalogue, 4 calendar, 5 no-ads, 6 lists, 7 downloads, 8 settings. onCreate resets it to 0.
     */
    private static int currentSection;

    @Override
    public void onUpdateLoaded(Update update) {
    }

    /**
     * FragmentStatePagerAdapter destroys page fragments that leave the screen and keeps only their
     * saved state, and every call reads the static currentSection at the moment it runs.
     */
    public class MainPagerAdapter extends FragmentStatePagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Number of pages for the current section
        @Override
        public int getCount() {
                // Sections 0, 4, 5, 7 and 8 fall through to a single page. Lists give guests one
                // page and signed-in users three.
                switch (currentSection){
                    case 1:
                        return 5;
                    case 2:
                        return 4;
                    case 3:
                        return 2;
                    case 6:
                        if(userData.isGuest())
                            return 1;
                        else
                            return 3;
                }
            return 1;
        }

        // Tab title for the given page
        @Override
        public CharSequence getPageTitle(int position) {
                // Titles are indexed by the same positions getCount allows, e.g. section 2 with
                // position 3 gives "Recomendaciones".
                switch (currentSection){
                    case 1:
                        if(position == 0)
                            return "Siguiendo";
                        if(position == 1)
                            return "Pendientes";
                        if(position == 2)
                            return "Favoritas";
                        if(position == 3)
                            return "Finalizadas";
                        if(position == 4)
                            return "Recomendaciones";
                    case 2:
                        if(position == 0)
                            return "Pendientes";
                        if(position == 1)
                            return "Favoritas";
                        if(position == 2)
                            return "Finalizadas";
                        if(position == 3)
                            return "Recomendaciones";
                    case 3:
                        if(position == 0)
                            return "Series";
                        if(position == 1)
                            return "Películas";
                    case 6:
                    {
                        if(userData.isGuest())
                            return "Todas";
                        else{
                            if(position == 0)
                                return "Tuyas";
                            if(position == 1)
                                return "Siguiendo";
                            if(position == 2)
                                return "Todas";
                        }
                    }
                }
            // Single-page sections get this placeholder; onNavigationItemSelected hides the tab
            // strip when getCount is 1, so it is not shown there.
            return "Unset";
        }


        @Override
        public int getItemPosition(Object object) {
            // Causes adapter to reload all Fragments when
            // notifyDataSetChanged is called
            return POSITION_NONE;
        }

        // Fragment for the given page
        @Override
        public Fragment getItem(int position) {
            // Example: in section 1 at position 2 this reaches the final branch and returns
            // newListInstance(3, 1), because list indexes start at 1 while pager positions start
            // at 0.
            if (currentSection == 3)//Catálogo
                return ContenedorFragment.newCatalogInstance(position, "", "");
            else if(currentSection == 5)
                return new NoAdsFragment();
            else if(currentSection == 4)
                return new CalendarFragment();
            else if(currentSection == 6) {//Listas
                // A guest's only page is position 0, mapped to list kind 2 so it matches the
                // "Todas" title; members pass positions 0 to 2 straight through.
                if (userData.isGuest())
                    return ListasFragment.newInstance(2);
                else
                    return ListasFragment.newInstance(position);
            }else if(currentSection == 7)
                return new DownloadsFragment();
            else if(currentSection == 8)
                return new SettingsFragment();
            else
                return ContenedorFragment.newListInstance(position + 1, currentSection);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset before anything reads it, so a new instance opens on the main section unless the
        // guest branch below switches it to 3.
        currentSection = 0;

        setContentView(R.layout.actividad_principal);
        final MyAPP app = MyAPP.getInstance();
        // Subscribes this device to the "all" topic so broadcast push messages reach it.
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        // Routes a "url" extra. Pages of the app's own site with /list/ open ActividadLista, and
        // content paths open ActividadContenido. URLs on any other host go to whatever app handles
        // ACTION_VIEW. Any failure is only logged.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("url")){
            try {
                String url = getIntent().getStringExtra("url");
                if(url == null)
                    return;
                Intent intent = null;
                if (url.startsWith("https://www.megadede.com")) {
                    if (url.contains("/list/"))
                        intent = new Intent(getApplicationContext(), ActividadLista.class);
                    else if (url.contains("/serie/") || url.contains("/peli/") || url.contains("/tvshow/") || url.contains("/docu/"))
                        intent = new Intent(getApplicationContext(), ActividadContenido.class);
                    // Any other page of the site is shown by this main screen itself
                    if (intent != null)
                        intent.putExtra("url", url);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                }
                // Whichever intent was chosen carries the URL both as data and, for site pages, as
                // the "url" extra.
                if (intent != null)
                    startActivity(intent.setData(Uri.parse(url)));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(!app.adReady)
            app.setupCookieManager();

        // No default CookieHandler means no session to reuse, so stored cookies are wiped and the
        // login screen replaces this one.
        if(CookieHandler.getDefault() == null){
            Intent intent = new Intent(this, ActividadLogin.class);
            if(app.cookieManager != null && app.cookieManager.getCookieStore() != null)
                app.cookieManager.getCookieStore().removeAll();
            startActivity(intent);
            finish();
        }

        final SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        // A RemoteConfigLoader is created for this activity only when the autologin flag in the
        // "Login" preferences is set.
        if (prefs.getBoolean("autologin", false)) {
            new RemoteConfigLoader(this);
        }

        // One-time setting: on the first run with this flag still true, auto_play_timer is
        // switched off and the flag is cleared so later launches skip this.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("First_1.4.3", true))
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_play_timer", false).putBoolean("First_1.4.3", false).apply();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.AP_parent);

        // The toggle links the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if(drawer != null)
            drawer.setDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // The banner is added hidden, at the standard banner height converted from dp to pixels.
        // showBannerAd is the only place that shows it and requests an ad.
        adView = new AppLovinAdView(AppLovinAdSize.BANNER, this);
        ViewGroup banner = (ViewGroup) findViewById(R.id.ll_ads_main);
        banner.addView(adView);
        adView.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, AppLovinSdkUtils.dpToPx( this, AppLovinAdSize.BANNER.getHeight() ) ) );
        adView.setVisibility(View.GONE);
        adView.setAdLoadListener(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                Log.d("P-Log", "Banner loaded.");
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                Log.d("P-Log", "Failed to load banner. Error code " + errorCode);
            }
        });

        // The result is stored as "can_use_chromecast" in the "Login" preferences. On success it
        // also sets MyAPP.castReady and chromecastReady, which onPostResume then acts on.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            chromecastReady = true;
                            prefs.edit().putBoolean("can_use_chromecast", true).apply();
                            MyAPP.castReady = true;
                        } else {
                            //Notificar para actualizar Google Play Services
                            prefs.edit().putBoolean("can_use_chromecast", false).apply();
                            // The prompt repeats on later launches until the user picks "No
                            // mostrar más", which stores ShowPlayServicesUpdate as false.
                            if(prefs.getBoolean("ShowPlayServicesUpdate", true)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                                builder.setMessage(R.string.need_play_services);
                                builder.setCancelable(false);
                                builder.setTitle("Atención");

                                builder.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Asks Play Services for its own resolution dialog for the
                                        // current availability status code, using request code 0.
                                        GoogleApiAvailability.getInstance().getErrorDialog(ActividadPrincipal.this, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ActividadPrincipal.this), 0).show();
                                    }
                                });

                                builder.setNeutralButton("No mostrar más", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        prefs.edit().putBoolean("ShowPlayServicesUpdate", false).apply();
                                        dialog.dismiss();
                                    }
                                });
                                final Dialog dialog = builder.create();
                                // show is wrapped because this callback can arrive when the
                                // activity window can no longer host a dialog, and that exception
                                // is only logged.
                                try {
                                    dialog.show();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }

                    }

                });


        // A null UserData logs out. A non-guest with any missing name, display name, avatar or a
        // user id of 0 also logs out. Otherwise LoginTask runs on the thread pool with the
        // username and id as text, and its result arrives in onResult.
        userData = UserData.getInstance();
        if (userData == null) {
            logout();
            return;
        } else {
            if(!userData.isGuest()) {
                if (userData.getUsername() == null || userData.getDisplayName() == null || userData.getUserId() == 0 || userData.getAvatarUrl() == null) {
                    logout();//Error retreiving userdata. Log out to resolve.
                    return;
                } else
                    new LoginTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userData.getUsername(), Integer.toString(userData.getUserId()));
            }else{
                // Guests get several drawer entries disabled by menu position, the catalogue entry
                // checked, the tab strip shown, section 3 selected and the banner shown.
                if(navigationView != null) {
                    navigationView.getMenu().getItem(0).setEnabled(false);
                    navigationView.getMenu().getItem(1).setEnabled(false);
                    navigationView.getMenu().getItem(2).setEnabled(false);
                    navigationView.getMenu().getItem(5).setEnabled(false);
                    navigationView.getMenu().getItem(8).setEnabled(false);
                    navigationView.getMenu().getItem(6).setChecked(true);

                    findViewById(R.id.viewpagertab).setVisibility(View.VISIBLE);
                    currentSection = 3;
                    showBannerAd();
                }

            }
        }


        // Set up the ViewPager including a PagerAdapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        // The adapter reads currentSection when the pager first asks for pages, so the section has
        // to be settled before setAdapter.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        if(viewPager != null)
            viewPager.setAdapter(pagerAdapter);

        tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);
        // The catalogue's two tabs are spread evenly across the strip.
        if(currentSection == 3)
            tabLayout.setDistributeEvenly(true);
        if(tabLayout != null)
            tabLayout.setViewPager(viewPager);

        // When launched from the splash screen, the splash is started again with animateOut set.
        if(getIntent().hasExtra("fromSplash")){
            Intent intent = new Intent(this, ActividadSplashScreen.class);
            intent.putExtra("animateOut", true);
            startActivity(intent);
        }
    }




    /**
     * Wires the search action to this activity's searchable configuration and fills the drawer
     * header with the username and avatar. It returns true without the header when UserData is
     * missing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.buscador, menu);

        MenuItem searchItem = menu.findItem(R.id.buscar);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) searchItem.getActionView();

        if (searchManager != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }

        TextView username = (TextView) findViewById(R.id.tv_menu_username);
        if (username != null) {
            final UserData userData = UserData.getInstance();
            if (userData == null)
                return true;
            username.setText(userData.getUsername());
            // Only the header image view's id is passed, and ImageLoader loads the avatar URL into
            // the view with that id.
            int imageViewId = findViewById(R.id.iv_usericon).getId();
            if (imageViewId != View.NO_ID)
                new ImageLoader(this, null, imageViewId).loadImage(userData.getAvatarUrl());
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // When the activity is really finishing and autologin is off, the session is ended instead
        // of kept for the next launch.
        if(isFinishing() && !getSharedPreferences("Login", MODE_PRIVATE).getBoolean("autologin", false))
            logout();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always reports the item as handled, whatever the superclass did with it.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // CastContext is initialised once. If it throws, casting is turned off for the app and
        // "never_cast" is stored. On success the cast mini controller is inflated into the same
        // container as the banner.
        if(chromecastReady) {
            try {
                CastContext.getSharedInstance(this);
                chromecastReady = false;
                getLayoutInflater().inflate(R.layout.fragmento_minicontroller_chromecast, (ViewGroup) findViewById(R.id.ll_ads_main), true);
            } catch (RuntimeException e) {
                MyAPP.castReady = false;
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("never_cast", true).apply();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePlayerShortcutVisibility();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The shortcut fragment is found by id each time fragments resume and told the current
        // section.
        playerShortcut = (FragmentoPlayerShortcut) getSupportFragmentManager().findFragmentById(R.id.fr_player_shortcut);
        if (playerShortcut != null)
            playerShortcut.updateView(currentSection);
    }

    @Override
    public void onResult(String result, boolean loginResult) {
        // The result text is only shown as a toast on a successful login, which also hides the
        // invitation-code view. The banner appears unless the user exists and is ad-free.
        if(loginResult) {
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            View v = findViewById(R.id.ll_noads_invitation_code);
            if(v != null)
                v.setVisibility(View.GONE);
        }
        userData = UserData.getInstance();
        if(userData == null || !userData.isAdFree())
            showBannerAd();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Remembers the previous section so the pager is rebuilt only when the selection really
        // changes.
        int tempCurrentSection = currentSection;
        switch (id) {
            case R.id.peliculas:
                currentSection = 2;
                break;
            case R.id.series:
                currentSection = 1;
                break;
            case R.id.catalogo:
                currentSection = 3;
                break;
            case R.id.calendario:
                currentSection = 4;
                break;
            case R.id.noads:
                currentSection = 5;
                break;
            case R.id.principal:
                currentSection = 0;
                break;
            case R.id.listas:
                currentSection = 6;
                break;
            case R.id.descargas:
                currentSection = 7;
                break;
            // Sharing does not change section. A missing AppUrl reads back as the default "Error",
            // and in that case a failure toast is shown instead.
            case R.id.compartir:
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.AP_parent);
                drawer.closeDrawer(GravityCompat.START);
                SharedPreferences prefs = getSharedPreferences("RemoteSettings", MODE_PRIVATE);
                String appUrl = prefs.getString("AppUrl", "Error");
                if (!appUrl.equals("Error"))
                    Utils.shareText(this, "Echa un vistazo a la app de megadede: " + appUrl + "\n¿Necesitas ayuda para instalarla? Puede que tengas que permitir la instalacion de aplicaciones descargadas de internet. Aprende como desde aqui: bit.ly/2GQP2Lw");
                else
                    Toast.makeText(this, "No se ha podido enviar la app", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ajustes:
                currentSection = 8;
                break;
            // logout finishes this activity; the code below still runs afterwards.
            case R.id.cerrar_sesion:
                logout();
        }

        // Reselecting the current section keeps its pages. A change cancels background tasks and
        // then refreshPager cancels both lists and rebuilds.
        if(tempCurrentSection != currentSection) {
            cancelBackgroundTasks();
            refreshPager();
        }

        TextView username = (TextView) findViewById(R.id.tv_menu_username);
        if (username != null) {
            // The drawer header shows the display name here, while onCreateOptionsMenu shows the
            // username.
            username.setText(userData.getDisplayName());
            int imageViewId = findViewById(R.id.iv_usericon).getId();
            if (imageViewId != View.NO_ID)
                new ImageLoader(this, null, imageViewId).loadImage(userData.getAvatarUrl());
        }

        // Single-page sections hide the tab strip, e.g. settings (8), where getCount returns 1.
        if(pagerAdapter.getCount() == 1)
            findViewById(R.id.viewpagertab).setVisibility(View.GONE);
        else
            findViewById(R.id.viewpagertab).setVisibility(View.VISIBLE);


        // Catalogue and lists use even spacing; the other sections let tabs size to their titles.
        if(currentSection == 3 || currentSection == 6)
            ((SmartTabLayout)findViewById(R.id.viewpagertab)).setDistributeEvenly(true);
        else
            ((SmartTabLayout)findViewById(R.id.viewpagertab)).setDistributeEvenly(false);

        ((SmartTabLayout)findViewById(R.id.viewpagertab)).setViewPager(viewPager);

        updatePlayerShortcutVisibility();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.AP_parent);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * A fresh adapter instance makes the pager rebuild every page for the new section. Fragments
     * tagged "calendario" or "estrenos" are then removed if present.
     */
    public void refreshPager(){
        cancelAllTasks();
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        updatePlayerShortcutVisibility();
        if(getSupportFragmentManager().findFragmentByTag("calendario") != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(getSupportFragmentManager().findFragmentByTag("calendario"));
            transaction.commit();
        }
        if(getSupportFragmentManager().findFragmentByTag("estrenos") != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(getSupportFragmentManager().findFragmentByTag("estrenos"));
            transaction.commit();
        }
    }

    /**
     * The shortcut is visible only in the main section (0) and only when the last video's trimmed
     * title is not empty. It is hidden in every other case, and nothing changes while the fragment
     * or its view is missing.
     */
    public void updatePlayerShortcutVisibility(){
        Video lastVideo = ((MyAPP)getApplication()).getLastVideo();
        if(currentSection == 0 && !lastVideo.getTrimmedTitle().equals("") && playerShortcut != null && playerShortcut.getView() != null) {
            playerShortcut.getView().setVisibility(View.VISIBLE);
        }else if(playerShortcut != null && playerShortcut.getView() != null){
            playerShortcut.getView().setVisibility(View.GONE);
        }
    }

    /**
     * The autologin flag and user data are cleared at once. The logout request and cookie wipe run
     * on the thread pool, so this returns before they finish.
     */
    public void logout(){
        getSharedPreferences("Login", MODE_PRIVATE).edit().putBoolean("autologin", false).apply();
        UserData.clear();
        // The site ends the session that the cookie names, so the cookies go once /logout is sent.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            new HttpRequest().fetch("https://www.megadede.com/logout");
            if(MyAPP.getInstance().cookieManager != null && MyAPP.getInstance().cookieManager.getCookieStore() != null)
                MyAPP.getInstance().cookieManager.getCookieStore().removeAll();
        });
        // When called from onDestroy the activity is already finishing, so no new login screen is
        // started.
        if(!isFinishing()) {
            startActivity(new Intent(this, ActividadLogin.class));
            finish();
        }
    }

    /**
     * Acts only while the banner is hidden, so repeated calls do not request more ads.
     */
    public void showBannerAd(){
        if(adView != null && adView.getVisibility() == View.GONE) {
            adView.setVisibility(View.VISIBLE);
            adView.loadNextAd();
        }
    }

    /**
     * Lets callback interfaces reach this screen as an Activity.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onBackPressed() {
        // Pressing back pops fragment back-stack entries first, before the exit logic applies.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        // A text toast has no view from Android 11 on, so the toast's own short duration
        // (2 s) tells whether it is still shown.
        else if(exitToast != null && android.os.SystemClock.uptimeMillis() - exitToastTime < 2000) {
            // After finishing, the whole process is killed, not only this activity.
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }else {
            // The first press shows the exit message and records its time. A second press 1500 ms
            // later exits; one after 2500 ms shows the message again.
            exitToast = Toast.makeText(this, getText(R.string.exitmsg), Toast.LENGTH_SHORT);
            exitToast.show();
            exitToastTime = android.os.SystemClock.uptimeMillis();
        }
    }
}
