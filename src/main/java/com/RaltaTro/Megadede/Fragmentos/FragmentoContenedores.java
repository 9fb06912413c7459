/*
 * Shows a scrollable, paged grid of media entries fetched from the remote site, in one of three
 * modes: fixed personal lists, a filterable catalogue, or search results. A factory stores the
 * source in the arguments Bundle. onCreateView turns that into finalUrl and a mode in tipo, then
 * creates a MediaListLoader that onResume starts when the grid is empty. The loader reports back
 * through onStart and onLoaded, and setContenedores merges each result into the adapter.
 * cargarMasOnClick builds the next page URL from the page counter cargarmas, the mode and the
 * catalogue filters, and runs a new loader on the thread pool. Every started loader is added to
 * ActividadPrincipal.pages_waiting.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Adapters.AdapterContenedor;
import com.RaltaTro.Megadede.CustomViews.EndlessRecyclerViewScrollListener;
import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.Elementos.Contenedor;
import com.RaltaTro.Megadede.network.MediaListLoader;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Acts as the adapter's click listener and the loader's listener, so both the tapped items and the
 * load results come back into this fragment.
 */
public class FragmentoContenedores extends Fragment implements AdapterContenedor.contenedorClickListener, MediaListLoader.Listener {
    private Context context;
    /**
     * Base address that page URLs are built from; in catalogue mode it is the series or movies
     * root rather than the argument marker.
     */
    public  String finalUrl;
    /**
     * Token returned by the last onLoaded and handed to every new loader; empty until the first
     * result arrives.
     */
    public  String token = "";
    private RecyclerView grid;
    private View rootView;
    private MediaListLoader async;
    private View tv_nocontent;
    private SwipeRefreshLayout refresh;
    /**
     * Mode chosen in onCreateView: 1 for a fixed list, 2 for the catalogue, 3 for search;
     * cargarMasOnClick switches on it.
     */
    public  int tipo;
    /**
     * Page counter; cargarMasOnClick increments it before building a URL, and onStart(true) resets
     * it to 0 for a fresh first page.
     */
    public  int cargarmas = 0;

    /**
     * Genre id added as genre_id to catalogue URLs; 0 adds no genre filter.
     */
    public  int catalogo_genero = 0;
    /**
     * Path suffix for the catalogue's "show" selector, appended right after finalUrl.
     */
    public String catalogo_mostar = "";
    /**
     * Counts selection callbacks across both catalogue spinners; only callbacks after the first
     * two trigger a reload.
     */
    public int check = 0;

    /**
     * Whether the last result reported further pages; the endless scroll listener loads more only
     * while it is true.
     */
    public boolean moreContent = false;
    /**
     * Método para crear contenedores y sus respectivos cargadores
     * @param position
     * @return FragmentoContenedores
     */
    public static FragmentoContenedores newInstance(int position,int page) {
        // Any page other than 1 or 2, and any position not in the matching switch, leaves the
        // personal pending list at index 0.
        FragmentoContenedores fragment = new FragmentoContenedores();
        String url = "https://www.megadede.com/series/mypending/0";
        if(page == 0)
            url = "https://www.megadede.com/series/mypending/0";
        if(page == 1)
            switch(position){
                case 1:
                    url = "https://www.megadede.com/series/following";
                    break;
                case 2:
                    url = "https://www.megadede.com/series/pending";
                    break;
                case 3:
                    url = "https://www.megadede.com/series/favorites";
                    break;
                case 4:
                    url = "https://www.megadede.com/series/seen";
                    break;
                case 5:
                    url = "https://www.megadede.com/series/recommended";
                    break;
            }
        if(page == 2)
            switch(position){
                case 1:
                    url = "https://www.megadede.com/pelis/pending";
                    break;
                case 2:
                    url = "https://www.megadede.com/pelis/favorites";
                    break;
                case 3:
                    url = "https://www.megadede.com/pelis/seen";
                    break;
                case 4:
                    url = "https://www.megadede.com/pelis/recommended";
                    break;
            }
        // page and posicion are stored next to the URL so onCreateView can read them back.
        Bundle args = new Bundle();
        args.putString("url",url);
        args.putInt("page",page);
        args.putInt("posicion",position);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Método para crear contenedores y sus respectivos cargadores
     * @param tipo_contenido tipo de catalogo a cargar
     * @return FragmentoContenedores
     */
    public static FragmentoContenedores newCatalogoInstance(int tipo_contenido,String genero,String mostrar) {
        // A tipo_contenido other than 0 or 1 stores no "url", so onCreateView finds null and
        // returns no view.
        FragmentoContenedores fragment = new FragmentoContenedores();
        Bundle args = new Bundle();
        if(tipo_contenido == 0)
            args.putString("url","content.type.catalogo.series");
        if(tipo_contenido == 1)
            args.putString("url","content.type.catalogo.pelis");
        args.putString("genero",genero);
        args.putString("mostrar",mostrar);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Método para crear contenedores y sus respectivos cargadores
     * @param query Cadena que contenga la cadena a buscar
     * @return FragmentoContenedores
     */
    public static FragmentoContenedores newSearchInstance(String query) {
        FragmentoContenedores fragment = new FragmentoContenedores();
        Bundle args = new Bundle();
        // The query is concatenated as given, and onCreateView recognises search mode by the
        // "/search/" segment.
        args.putString("url","https://www.megadede.com/search/"+query);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Método para crear contenedores y sus respectivos cargadores
     * @return FragmentoContenedores
     */
    public static FragmentoContenedores newListInstance(String url) {
        FragmentoContenedores fragment = new FragmentoContenedores();
        Bundle args = new Bundle();
        args.putString("url",url);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only keeps the Context, which onContenedorClick later uses to build and start the detail
     * Intent.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString());
        }
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the loaded entries and moreContent only once the view and adapter exist;
        // onCreateView restores both through setContenedores.
        if(rootView != null && grid != null && grid.getAdapter() != null){
            savedInstanceState.putParcelableArrayList("Contenedores",((AdapterContenedor)grid.getAdapter()).getArrayList());
            savedInstanceState.putBoolean("moreContent", moreContent);
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        // Loads only when nothing is shown yet, so returning to a fragment that still has items
        // does not fetch again.
        if(grid.getAdapter() == null || ((AdapterContenedor)grid.getAdapter()).getArrayList().size() == 0){
            if(async != null){
                try {
                    // An AsyncTask can run only once, so a second execute on the same loader
                    // throws; the catch logs it instead of crashing.
                    async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalUrl);
                    ActividadPrincipal.pages_waiting.add(async);
                    Log.d("P-Log", "Loading page " + finalUrl);
                }catch(RuntimeException e){
                    Log.d("P-log", "Async is already running");
                }
            }
        }else{
            // Data is already present, so the pull-to-refresh spinner is stopped, and the progress
            // bar is hidden unless extra pages are loading.
            refresh.setRefreshing(false);
            if(cargarmas == 0)rootView.findViewById(R.id.pb_cargando).setVisibility(View.GONE);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every factory stores "url"; its value picks the layout and the mode below.
        final String url = getArguments().getString("url");
        if(url == null) return null;
        // Real addresses (lists and search) take this branch; catalogue markers take the else
        // branch.
        if(!url.contains("content.type")){
            rootView = inflater.inflate(R.layout.fragmento_contenedor, container, false);
            finalUrl = url;
            tipo = 1;
            if (url.contains("/search/")) tipo = 3;
            refresh = rootView.findViewById(R.id.swiperefresh_main_tabs);
            // tipo is assigned first because initRecyclerView uses it to choose the starting
            // column count.
            initRecyclerView();

            // The show flag is true, so onStart clears the grid and shows the progress bar when
            // onResume starts this loader.
            async = new MediaListLoader(true,token, this);
            // Search results are never restored from saved state, so a recreated search fragment
            // always fetches again.
            if(!url.contains("/search/")) {
                if(savedInstanceState != null && (ArrayList<Contenedor>)savedInstanceState.getParcelableArrayList("Contenedores") != null){
                    ArrayList<Contenedor> temp = savedInstanceState.getParcelableArrayList("Contenedores");
                    moreContent = savedInstanceState.getBoolean("moreContent");
                    // Refills the adapter from saved state, so onResume sees a non-empty list and
                    // skips the network.
                    setContenedores(temp, moreContent);
                    Log.d("P-Log","Resumed instance state");

                }
                int page = getArguments().getInt("page", 0);
                int posicion = getArguments().getInt("posicion", 0);
            }
            final FragmentoContenedores fc = this;

            refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The running loader is cancelled before being replaced, so a stale response
                    // does not land after the refreshed one.
                    async.cancel(true);

                    cargarmas = 0;
                    async = new MediaListLoader(true,token,fc);
                    // Reloads the original argument URL as page 0; onStart(true) then clears the
                    // current items.
                    async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    ActividadPrincipal.pages_waiting.add(async);
                }
            });
        }
        else{
            if(url.contains("content.type.catalogo")){
                rootView = inflater.inflate(R.layout.fragmento_contenedor_catalogo, container, false);
                // The catalogue layout reuses the empty-state text for a "no match" message.
                TextView v = rootView.findViewById(R.id.tv_nocontent);
                v.setText(getString(R.string.catalogo_no_match));

                String genero = getArguments().getString("genero");
                String mostrar = getArguments().getString("mostrar");

                finalUrl = "";
                // Turns the marker into the real root address that cargarMasOnClick builds
                // catalogue URLs from.
                if(url.equals("content.type.catalogo.series"))finalUrl = "https://www.megadede.com/series";
                if(url.equals("content.type.catalogo.pelis"))finalUrl  = "https://www.megadede.com/pelis";
                tipo = 2;

                refresh = rootView.findViewById(R.id.swiperefresh_main_tabs);
                initRecyclerView();

                // Unlike list mode, this loader is never executed; onResume may still start it
                // with the bare root address.
                async = new MediaListLoader(true,token,this);

                if(savedInstanceState != null && (ArrayList<Contenedor>)savedInstanceState.getParcelableArrayList("Contenedores") != null){
                    ArrayList<Contenedor> temp = savedInstanceState.getParcelableArrayList("Contenedores");
                    moreContent = savedInstanceState.getBoolean("moreContent");
                    setContenedores(temp, moreContent);
                    Log.d("P-Log","Resumed instance state");
                }

                // Must run after finalUrl is set, because it picks the genre arrays by checking
                // finalUrl for "/peli".
                InicializarSelectorCatalogo();

                refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        async.cancel(true);
                        // cargarmas is set to -1 so the increment in cargarMasOnClick yields 0,
                        // which requests the first page with first_filters and the clearing show
                        // flag.
                        cargarmas = -1;
                        rootView.findViewById(R.id.tv_nocontent).setVisibility(View.GONE);
                        cargarMasOnClick();
                    }
                });
                // Logs a search analytics event with the current show and genre choices each time
                // this view is created.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Catalogo");
                bundle.putString("group_id", mostrar);
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, genero);
                if(url.equals("content.type.catalogo.series")) {
                    bundle.putString("content_type", "Series");
                } else {
                    bundle.putString("content_type", "Peliculas");
                }
                FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
            }

        }
        return rootView;
    }

    public void initRecyclerView(){
        grid=(RecyclerView)rootView.findViewById(R.id.rv_contenedores);
        // Fixed size lets RecyclerView skip re-measuring itself when items are inserted.
        grid.setHasFixedSize(true);
        grid.setNestedScrollingEnabled(false);

        AnimationSet set = new AnimationSet(true);

        // The fade and the slide each run 400 ms; the slide starts one full screen height below
        // and decelerates sharply, factor 4.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        set.addAnimation(animation);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        animation = new TranslateAnimation(
                0.0f, 0.0f, dm.heightPixels, 0.0f
        );
        DecelerateInterpolator decl = new DecelerateInterpolator(4.0f);
        animation.setInterpolator(decl);
        animation.setDuration(400);

        set.addAnimation(animation);
        // A delay of 0.2 staggers each child's start by 0.2 × 400 ms = 80 ms after the previous
        // one.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.2f);
        grid.setLayoutAnimation(controller);


        GridLayoutManager gridAlbumes;
        // Both branches of onCreateView set tipo to a non-zero value first, so this starts with 3
        // columns; setContenedores later resizes the span to the measured width.
        if(tipo != 0) {
            gridAlbumes = new GridLayoutManager(getActivity(),3);
            grid.setLayoutManager(gridAlbumes);
        }
        else {
            gridAlbumes = new GridLayoutManager(getActivity(),1);
            grid.setLayoutManager(gridAlbumes);
        }

        // Near the end of the list the listener asks for more; the call goes through only while
        // moreContent is true, so loading stops after the last page.
        grid.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridAlbumes, refresh) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if(moreContent)cargarMasOnClick();
            }
        });
    }

    public void setContenedores(ArrayList<Contenedor> contenedores,boolean moreContent) {
        // Results that arrive after the fragment has left its activity are dropped.
        if (getActivity() == null) return;
        RecyclerView grid = (RecyclerView) rootView.findViewById(R.id.rv_contenedores);
        final GridLayoutManager lm = ((GridLayoutManager)grid.getLayoutManager());

        // The width is only known after layout, so the span count is set in a one-shot layout
        // listener that removes itself first; the older removal method is used on API level
        // JELLY_BEAN and below.
        grid.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                grid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            // Width divided by the pixel size of one item, rounded down; for
                            // example, 1080 px over 300 px gives 3.6, so 3 columns. A result of 0
                            // leaves the span unchanged.
                            int columns = (int) Math.floor(grid.getMeasuredWidth() / getActivity().getResources().getDimension(R.dimen.contenedor_width_real));
                            if (columns > 0) {
                                lm.setSpanCount(columns);
                                lm.requestLayout();
                            }
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
        );

        AdapterContenedor adapter = (AdapterContenedor)grid.getAdapter();
        // On the first result the adapter is created with stable ids; later results are merged
        // into its existing list.
        if(adapter == null) {
            adapter = new AdapterContenedor(contenedores, this);
            adapter.setHasStableIds(true);
            grid.setAdapter(adapter);
        }else{
            // Appends only entries not already in the list. For example, with 20 old items and 25
            // new ones of which 5 repeat, 20 are added and positions 20–39 are reported as
            // inserted.
            ArrayList<Contenedor> contenedores_old = adapter.getArrayList();
            int positionStart = contenedores_old.size();
            for(Contenedor contenedor : contenedores){
                if (!contenedores_old.contains(contenedor)) {
                    contenedores_old.add(contenedor);
                }
            }

            adapter.notifyItemRangeInserted(positionStart,contenedores_old.size()-positionStart);
        }
        // The merged result decides whether scrolling may ask for yet another page.
        this.moreContent = moreContent;
    }

    @Override
    public void onContenedorClick(int position,View element) {
        RecyclerView grid=(RecyclerView)rootView.findViewById(R.id.rv_contenedores);
        AdapterContenedor adapter = (AdapterContenedor)grid.getAdapter();
        // The clicked position indexes the adapter's current list, so the entry is read back from
        // the adapter.
        Contenedor cn = (Contenedor)adapter.getItem(position);
        ImageView v =(ImageView)element;
        Intent intent = new Intent(context, ActividadContenido.class);
        intent.putExtra("url",cn.getUrl());
        intent.putExtra("title",cn.getTitle());
        // The id is narrowed to int before it is sent as an extra.
        intent.putExtra("id",(int)cn.getId());
        // Passes the already loaded cover as a Bitmap when the ImageView shows one; the drawable
        // is cast to BitmapDrawable.
        if(v != null && v.getDrawable() != null)
            intent.putExtra("portada",((BitmapDrawable)v.getDrawable()).getBitmap());
        Bundle bundle = new Bundle();
        // A movie address containing "/peli/" is counted as a visited movie; anything else counts
        // as a visited series.
        if(cn.getUrl().contains("https://www.megadede.com/peli/")){
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Peliculas visitadas");
        }else{
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Series visitadas");
        }
        bundle.putString(FirebaseAnalytics.Param.VALUE, cn.getTitle());
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        @SuppressWarnings("unchecked")
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(getActivity(), v, "imagen_portada");
        context.startActivity(intent,options.toBundle());
    }
    @Override
    public void cargarMasOnClick(){
        // Incremented before use: a counter of 0 requests page 1, and the refresh paths set -1 to
        // request page 0.
        cargarmas+= 1;
        MediaListLoader async;
        String finalurl = "";
        switch (tipo) {
            case 1:
                if (finalUrl.contains("/series/mypending/")) {
                    // The personal pending list pages by replacing its trailing number, e.g.
                    // ".../series/mypending/2"; other lists append "/index/" and the page number.
                    finalurl = "https://www.megadede.com/series/mypending/" + cargarmas;
                    async = new MediaListLoader(false, token, this);
                    ActividadPrincipal.pages_waiting.add(async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalurl));
                } else {
                    finalurl = finalUrl + "/index/" + cargarmas;
                    async = new MediaListLoader(false, token, this);
                    ActividadPrincipal.pages_waiting.add(async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalurl));
                }
                break;
            case 2:
                // With cargarmas 2 and an empty show suffix, this builds root + "/index/2"; with a
                // suffix it builds root + suffix + "/2". Page 0 adds no page segment.
                finalurl = finalUrl + catalogo_mostar;
                if(cargarmas > 0){
                    if(catalogo_mostar.equals("")) finalurl+= "/index/"+cargarmas;
                    else
                        finalurl += "/"+cargarmas;
                }
                finalurl+="?quality=1&year=1990;2017";
                if(catalogo_genero != 0) finalurl+="&genre_id=" + catalogo_genero;
                // Only the first catalogue page asks for first_filters and uses show=true, so a
                // filter change clears the grid before the new results arrive.
                if(cargarmas == 0) finalurl+= "&first_filters=1";
                async = new MediaListLoader(cargarmas == 0,token,this);
                ActividadPrincipal.pages_waiting.add(async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalurl));
                break;
            case 3:
                // Search pages by item offset in steps of 25: cargarmas 2 gives "/50".
                finalurl = finalUrl + "/" + (cargarmas*25);
                async = new MediaListLoader(false,token,this);
                ActividadPrincipal.pages_waiting.add(async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalurl));
                break;
        }

    }

    @Override
    public void onStart(Boolean show) {
        // Only first-page loads clear the list; appended pages keep what is shown.
        if(show) {
            rootView.findViewById(R.id.pb_cargando).setVisibility(View.VISIBLE);
            cargarmas = 0;

            if(grid.getAdapter() != null) {
                ((AdapterContenedor) grid.getAdapter()).getArrayList().clear();
                grid.getAdapter().notifyDataSetChanged();
            }
        }
    }
    @Override
    public void onLoaded(int exitcode, ArrayList<Contenedor> contenedores,int paginas,String token) {
        // Kept so that the next loader sends the token from this response.
        this.token = token;
        if (exitcode == 0)
            setContenedores(contenedores, paginas > 0);
        else{
            if (getActivity() != null)
                Toast.makeText(getActivity(), ErrorMessages.getMessage(getActivity(), exitcode), Toast.LENGTH_SHORT).show();
            // Besides the error message, code 5 logs the user out through Utils.
            if (exitcode == 5)
                Utils.forActivity(getActivity()).logout(null);
        }
        refresh.setRefreshing(false);
        // After a first-page load that reported several pages, the counter jumps ahead: paginas 3
        // sets cargarmas 2, so the next request asks for page 3.
        if(cargarmas == 0){
            rootView.findViewById(R.id.pb_cargando).setVisibility(View.GONE);
            if(paginas > 1)cargarmas = paginas-1;
        }
    }

    public void InicializarSelectorCatalogo(){
        Spinner mSpinner = (Spinner) rootView.findViewById(R.id.catalogo_mostrar);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.catalogo_mostrar, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // Both spinners share check, so the first two selection callbacks are ignored,
                // including the initial selection each spinner reports once its adapter is set;
                // later picks reload from page 0.
                if (check++ > 1) {
                    cargarmas = -1;
                    // The URL array must line up by index with the catalogue_mostrar labels set on
                    // this spinner.
                    catalogo_mostar = getActivity().getResources().getStringArray(R.array.catalogo_mostrar_url)[position];
                    cargarMasOnClick();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        mSpinner.setAdapter(adapter);

        Spinner mSpinner2 = (Spinner) rootView.findViewById(R.id.catalogo_genero);
        ArrayAdapter<CharSequence> adapter2;
        // The genre lists differ for movies and series; the choice follows whether finalUrl is the
        // movie root.
        if(finalUrl.contains("/peli"))
            adapter2 = ArrayAdapter.createFromResource(getActivity(), R.array.catalogo_genero_pelis, android.R.layout.simple_spinner_item);
        else
            adapter2 = ArrayAdapter.createFromResource(getActivity(), R.array.catalogo_genero_series, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                if (check++ > 1) {
                    cargarmas = -1;
                    if(finalUrl.contains("/peli"))
                        catalogo_genero = getActivity().getResources().getIntArray(R.array.catalogo_genero_pelis_id)[position];
                    else
                        catalogo_genero = getActivity().getResources().getIntArray(R.array.catalogo_genero_series_id)[position];
                    cargarMasOnClick();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        mSpinner2.setAdapter(adapter2);
    }

}
