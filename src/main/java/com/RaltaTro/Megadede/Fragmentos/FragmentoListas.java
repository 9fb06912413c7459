/*
 * Shows one of three paged collections of user lists in a RecyclerView, fetching each page as HTML
 * and parsing it into Lista items, and lets the user follow or unfollow a list. Each page request
 * goes through cargarMasOnClick, which advances the page counter, builds an offset URL and starts
 * a GetListas task. That task's result is merged into the shared listas array, and the adapter is
 * notified on the UI thread. Swipe-to-refresh resets the counter and token and reloads from page
 * zero, and the endless scroll listener asks for the next page only while the last response
 * reported more content. Follow clicks need a CSRF token scraped by GetToken; clicks made before
 * the token exists are queued in ids and sent once it arrives.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.RaltaTro.Megadede.Actividades.ActividadLista;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Adapters.AdapterLista;
import com.RaltaTro.Megadede.CustomViews.EndlessRecyclerViewScrollListener;
import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.Elementos.Lista;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;

import java.util.ArrayList;

/**
 * Implements the adapter's listener interface, including getArrayList, which hands out this
 * fragment's item list.
 */
public class FragmentoListas extends Fragment implements AdapterLista.listaClickListener {
    private String base_url;
    private AdapterLista adapter;
    private ArrayList<Lista> listas;
    /**
     * Index of the page most recently requested; -1 means none, so the next cargarMasOnClick asks
     * for page 0, which GetListas treats as a fresh load.
     */
    private int cargarMas = -1;
    /**
     * True when the last parsed page held a load-more marker; the scroll listener checks it before
     * requesting another page.
     */
    private boolean moreContent = false;
    private View rootView;
    /**
     * CSRF token scraped by GetToken; while it is empty, follow clicks are queued instead of sent.
     */
    private String token = "";
    private SwipeRefreshLayout refresh;
    /**
     * The latest page-loading task, kept so a refresh can cancel it.
     */
    private AsyncTask async;
    /**
     * Stops a second GetToken from starting while one is running; it is cleared on refresh or on a
     * failed fetch.
     */
    boolean loading_token = false;
    /**
     * Pending follow requests as (list id, 1 to follow or any other value to unfollow), waiting
     * for the token.
     */
    ArrayList<Pair<Long,Integer>> ids = new ArrayList<>(5);
    /**
     * Maps tab position 0, 1 and 2 to the own, followed and top list URLs; any other position
     * stores an empty URL. The position is kept too, to pick the empty-state message.
     */
    public static FragmentoListas newInstance(int posicion) {
        FragmentoListas fragmentoListas = new FragmentoListas();
        Bundle bundle = new Bundle();
        String url = "";
        switch(posicion){
            case 0: url = "https://www.megadede.com/listas/yours/"; break;
            case 1: url = "https://www.megadede.com/listas/following/"; break;
            case 2: url = "https://www.megadede.com/listas/top/"; break;
        }
        bundle.putString("url", url);
        bundle.putInt("posicion", posicion);
        fragmentoListas.setArguments(bundle);
        return fragmentoListas;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            base_url = getArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragmento_contenedor, container, false);
        refresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh_main_tabs);
        initRecyclerView();
        // Reset here so the first load below requests offset 0 and shows the full-screen spinner,
        // even when the view is rebuilt for an existing fragment.
        cargarMas = -1;
        cargarMasOnClick();

        TextView tv_no_content = (TextView)rootView.findViewById(R.id.tv_nocontent);
        // Picks the message by tab position from a string array, so the array needs an entry for
        // every position in use.
        tv_no_content.setText(getResources().getStringArray(R.array.listas_not_found)[getArguments().getInt("posicion", 0)]);

        refresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // cancel(true) makes AsyncTask skip onPostExecute, so the stale page is
                        // not merged with the reloaded one.
                        async.cancel(true);
                        cargarMas = -1;
                        // Clearing the token forces the next follow click to fetch a fresh one.
                        token = "";
                        loading_token = false;
                        cargarMasOnClick();
                        ActividadPrincipal.pages_waiting.add(async);
                    }
                }
        );


        return rootView;
    }

    /**
     * Sets up a fade-in plus slide-up entry animation, a vertical layout, endless scrolling and
     * the adapter. rootView and refresh must already be set, since the scroll listener receives
     * refresh.
     */
    public void initRecyclerView(){
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_contenedores);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        set.addAnimation(animation);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen height is used so each row starts its slide a full screen below its final place.
        int targetWidth = displaymetrics.heightPixels;

        animation = new TranslateAnimation(0, 0, targetWidth, 0);
        // A factor of 4 makes the slide slow down sharply near its end.
        animation.setInterpolator(new DecelerateInterpolator(4.f));
        animation.setDuration(400);
        set.addAnimation(animation);

        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.2f);
        recyclerView.setLayoutAnimation(controller);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        EndlessRecyclerViewScrollListener onScroll = new EndlessRecyclerViewScrollListener((LinearLayoutManager) mLayoutManager, refresh) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The end of the list can be reached after the last page reported nothing more; in
                // that case no request is made.
                if(moreContent){
                    cargarMasOnClick();
                }
            }
        };

        recyclerView.addOnScrollListener(onScroll);

        adapter = new AdapterLista(this);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Appends only items not already present, using contains and therefore Lista.equals, so
     * overlapping pages add no duplicates. It then stores moreContent for the scroll listener.
     */
    public void setListas(ArrayList<Lista> t, boolean moreContent){
        for (Lista lista: t) {
            if(!getArrayList().contains(lista)){
                getArrayList().add(lista);
            }
        }
        notifyDataSetChanged();
        this.moreContent = moreContent;
    }

    /**
     * Posts to the UI thread because it is also reached from task callbacks, and does nothing
     * while the fragment has no activity.
     */
    private void notifyDataSetChanged(){
        if(adapter != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    if(adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                }
             });
        }
    }

    @Override
    public void onListaClicked(Lista lista) {
        Intent actividaContenedor = new Intent(getActivity(), ActividadLista.class);
        // Item URLs are treated as paths relative to the site root.
        actividaContenedor.putExtra("url", "https://www.megadede.com"+ lista.getUrl());
        actividaContenedor.putExtra("title", lista.getTitulo());
        getActivity().startActivity(actividaContenedor);
    }

    /**
     * With no token, the click is queued and at most one GetToken is started, and GetToken sends
     * the queue when it finishes. Once a token exists, the request goes out at once.
     */
    @Override
    public void onSeguirClicked(long id, int siguiendo) {
        if(token.equals("")){
            if(!loading_token){
                loading_token = true;
                new GetToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            ids.add(new Pair<>(id, siguiendo));
        } else {
            marcarLista(id, siguiendo, token);
        }
    }

    /**
     * Builds a follow or unfollow URL for list id: seguir 1 follows, any other value unfollows.
     */
    public static void marcarLista(long id, int seguir, String token){
        HttpRequest.execute("https://www.megadede.com/set/lista/" + id + (seguir == 1 ? "/follow" : "/unfollow"), "", token);
    }

    /**
     * Moves to the next page and computes its offset: 5 items per page, or 15 for the top lists.
     * Example: the third call gives cargarMas 2 and offset 10, or 30 on the top URL.
     */
    private void cargarMasOnClick(){
        cargarMas += 1;
        int offset = 5*cargarMas;
        if(base_url.contains("/listas/top/")){
            offset *=3;
        }
        async = new GetListas().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url+offset);
        ActividadPrincipal.pages_waiting.add(async);
    }

    /**
     * Creates the list lazily, so callers never get null.
     */
    @Override
    public ArrayList<Lista> getArrayList(){
        if (listas == null){
            listas = new ArrayList<>(0);
        }
        return listas;
    };

    /**
     * Loads one page. On page 0 it clears the old items first, then parses the HTML in the
     * background, and afterwards either merges the result or shows the error.
     */
    private class GetListas extends AsyncTask<String, Integer, ArrayList<Lista>> {
        View pb;
        View tv_nocontent;
        /**
         * 0 means success; it is set in the background and read in onPostExecute.
         */
        int exitcode = 0;
        boolean mas;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tv_nocontent = rootView.findViewById(R.id.tv_nocontent);
            tv_nocontent.setVisibility(View.GONE);
            // Only the first page shows the large spinner and clears the old items, so a refresh
            // replaces the list instead of appending to it.
            if(cargarMas == 0){
                rootView.findViewById(R.id.pb_cargando).setVisibility(View.VISIBLE);
                if(getArrayList()!=null) {
                    getArrayList().clear();
                    notifyDataSetChanged();
                }
            }
        }
        @Override
        protected ArrayList<Lista> doInBackground(String... strings) {
            ArrayList<Lista> result = new ArrayList<>(15);
            HttpRequest network = new HttpRequest();
            // Sends whatever token is known, which is an empty string before GetToken has run.
            network.setCsrfToken(token);
            exitcode = network.enableJsonParsing().fetch(strings[0]);
            if(exitcode != 0){
                return new ArrayList<>(0);
            }
            // Splits the body at each list element's opening tag; chunks that Lista.fromHtml turns
            // into null are skipped.
            String[] listas = network.getBody().split("<div class=\"lista model\" data-model=\"10\"");
            Lista lista;
            for(String cadenaLista: listas){
                lista = Lista.fromHtml(cadenaLista);
                if(lista!=null){
                    // Each valid chunk overwrites mas, so only the last parsed item's chunk
                    // decides whether more pages exist; with no valid chunk, mas stays false.
                    mas = cadenaLista.contains("<div class=\"onclick load-more-icon no-json\"");
                    result.add(lista);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Lista> listas) {
            super.onPostExecute(listas);
            if(exitcode == 0) {
                setListas(listas, mas);
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), ErrorMessages.getMessage(getActivity(), exitcode), Toast.LENGTH_SHORT).show();
                }
                // Exit code 5 also logs the user out after the toast.
                if(exitcode == 5){
                    Utils.forActivity(getActivity()).logout(null);
                }
            }
            refresh.setRefreshing(false);
            // The empty state applies only to the first page, so an empty later page simply adds
            // nothing. Here listas is the task result, not the field.
            if(cargarMas == 0) {
                rootView.findViewById(R.id.pb_cargando).setVisibility(View.GONE);
                if(listas == null || listas.isEmpty()){
                    tv_nocontent.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    
    /**
     * Fetches the lists page and extracts the _token meta value, then sends every queued follow
     * request on success.
     */
    private class GetToken extends AsyncTask<Void, Void, Integer>{

        @Override
        protected Integer doInBackground(Void... voids) {
            HttpRequest networkUtils = new HttpRequest();
            int result = networkUtils.fetch("https://www.megadede.com/listas");
            if(result != 0){
                return result;
            }
            String html = networkUtils.getBody();
            int index = html.indexOf("<meta name=\"_token\" content=\"");
            if(index != -1) {
                // 29 is the length of the searched prefix, so the substring starts right after the
                // opening quote and runs up to the closing quote before "/>".
                token = html.substring(index+29, html.indexOf("\"/>", index));
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // On failure, loading_token is cleared so the next click retries, and the queued ids
            // are kept.
            if(result != 0 || ids == null){
                loading_token = false;
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), ErrorMessages.getMessage(getActivity(), result), Toast.LENGTH_SHORT).show();
                }
                if(result == 5){
                    Utils.forActivity(getActivity()).logout(null);
                }
            }else{
                for(Pair<Long, Integer> id: ids){
                    marcarLista(id.first, id.second, token);
                }
                // Sent once; a later token fetch only sends what was queued after it.
                ids.clear();
            }
        }
    }
}
