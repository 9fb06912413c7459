/*
 * Shows search results inside the ly_busqueda container for searches delivered as ACTION_SEARCH
 * intents, both the intent that starts the activity and later ones arriving through onNewIntent.
 * Each query is decoded from HTML, logged as a Firebase analytics search event, copied into the
 * toolbar SearchView when that view exists, and handed to a ContenedorFragment. Users who are not
 * premium get an AppLovin banner that reloads on each search. Without a default CookieHandler the
 * activity opens ActividadLogin and finishes.
 */
package com.RaltaTro.Megadede.Actividades;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.Fragmentos.ContenedorFragment;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.cast.framework.CastContext;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.CookieHandler;

public class ActividadBusqueda extends CustomActivity {

    UserData userData = UserData.getInstance();

    SearchView searchView;

    AppLovinAdView adView;


    /**
     * Non-search intents are ignored; isNewIntent picks add for the first fragment and replace for
     * later ones, so the container holds one fragment under the same tag.
     */
    private void handleSearchIntent(Intent intent, boolean isNewIntent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query;

            query = Html.fromHtml(intent.getStringExtra(SearchManager.QUERY)).toString();//procesar busqueda

            //evento analytics
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,"Búsqueda");
            bundle.putString(FirebaseAnalytics.Param.VALUE,query);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"Mixto");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);

            // On the launch intent the menu is usually not inflated yet, so searchView can still
            // be null here.
            if (searchView != null)
                searchView.setQuery(query, false);
            // Spaces become hyphens before the fragment gets the term, for example "star wars"
            // turns into "star-wars".
            String search = query.replace(" ", "-");

            FragmentTransaction t = getSupportFragmentManager().beginTransaction();

            ContenedorFragment searchFragment = ContenedorFragment.newSearchInstance(search);
            if (!isNewIntent) {
                t.add(R.id.ly_busqueda, searchFragment, "fragamento_busqueda");
            } else
                t.replace(R.id.ly_busqueda, searchFragment, "fragamento_busqueda");
            t.commit();
            // adView is created in onCreate only for non-premium users, so the same premium check
            // must guard this call.
            if(!userData.isPremium()) adView.loadNextAd();

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Called before leaving through the toolbar home button, the same call onNewIntent
                // makes before a new search.
                ActividadPrincipal.cancelAllTasks();
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_busqueda);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // No default cookie handler sends the user to the login screen.
        if (CookieHandler.getDefault() == null) {
            startActivity(new Intent(this, ActividadLogin.class));
            finish();
        }
        // The mini controller is inflated only when MyAPP.castReady is set, after the shared
        // CastContext has been requested.
        if(MyAPP.castReady){
            CastContext.getSharedInstance(this);
            getLayoutInflater()
                    .inflate(R.layout.fragmento_minicontroller_chromecast, (ViewGroup) findViewById(R.id.ly_search_main), true);
        }
        // Without user data the activity closes before building any ad or fragment.
        if(userData == null){
            finish();
            return;
        }else{
            if(!userData.isPremium()){
                adView  = new AppLovinAdView(AppLovinAdSize.BANNER, this);
                ((ViewGroup)findViewById(R.id.ly_search_main)).addView(adView);

                // The banner spans the full width, and its height is AppLovin's banner height in
                // dp converted to pixels for this screen.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        AppLovinSdkUtils.dpToPx( this, AppLovinAdSize.BANNER.getHeight() ) );
                adView.setLayoutParams(params);
            }

        }

        Intent intent = getIntent();
        // The cookie check is repeated so that no search is handled when login is required.
        if (CookieHandler.getDefault() == null) {
            startActivity(new Intent(this, ActividadLogin.class));
            finish();
        } else {
            handleSearchIntent(intent, false);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.buscador, menu);
        MenuItem searchItem = menu.findItem(R.id.buscar);
        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchItem.getActionView();
        // Connects the SearchView to this activity's searchable configuration, looked up by
        // component name through SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs before the new query replaces the current results fragment.
        ActividadPrincipal.cancelAllTasks();
        handleSearchIntent(intent, true);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
}
