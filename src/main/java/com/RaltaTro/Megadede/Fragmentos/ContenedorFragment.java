/*
 * Shows a grid of titles from one of three sources: a user list or any page address (mode 1), a
 * filterable catalogue (mode 2) or a search (mode 3). The static factories put the source into the
 * arguments Bundle, and onCreateView reads it back to pick the layout and mode and to build the
 * RecyclerView. MediaListLoader tasks fetch the pages and report back through onStart and
 * onLoaded. onResume starts the first load while the grid is empty, and loadNextPage builds each
 * later page address from baseUrl, page, sortUrl and genreId. The loaded items and hasMore are
 * saved in onSaveInstanceState and restored in onCreateView when the fragment is recreated.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Adaptadores.ContentAdapter;
import com.RaltaTro.Megadede.CustomViews.EndlessScrollListener;
import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.Elementos.Progress;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.network.MediaListLoader;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Acts as both the adapter's click listener and the loader's callback target, so every loader
 * created here reports back into this instance.
 */
public class ContenedorFragment extends Fragment implements ContentAdapter.ContentListener, MediaListLoader.Listener {

    /**
     * Address that the first load requests and that loadNextPage extends: the list or search
     * address in modes 1 and 3, or the bare section path in catalogue mode.
     */
    public String baseUrl;

    /**
     * @param page selects the list inside the given type
     * @param type 1 -> series lists, 2 -> movie lists; anything unmatched falls back to series mypending
     */
    public static ContenedorFragment newListInstance(int page, int type) {
        ContenedorFragment fragment = new ContenedorFragment();

        // Default used when no type/page pair matches, for example type 1 with page 9, or type 3.
        String url = "https://www.megadede.com/series/mypending/0";

        if (type == 1) {
            if (page == 1) url = "https://www.megadede.com/series/following";
            else if (page == 2) url = "https://www.megadede.com/series/pending";
            else if (page == 3) url = "https://www.megadede.com/series/favorites";
            else if (page == 4) url = "https://www.megadede.com/series/seen";
            else if (page == 5) url = "https://www.megadede.com/series/recommended";
        }
        if (type == 2) {
            if (page == 1) url = "https://www.megadede.com/pelis/pending";
            else if (page == 2) url = "https://www.megadede.com/pelis/favorites";
            else if (page == 3) url = "https://www.megadede.com/pelis/seen";
            else if (page == 4) url = "https://www.megadede.com/pelis/recommended";
        }

        // The Bundle stores the type under "page" and the list number under "posicion", so
        // newListInstance(2, 1) stores page=1 and posicion=2.
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("page", type);
        args.putInt("posicion", page);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param type = 0 -> Series
     *             type = 1 -> Movies
     */
    public static ContenedorFragment newCatalogInstance(int type, String genre, String order) {
        ContenedorFragment fragment = new ContenedorFragment();

        Bundle args = new Bundle();

        // Stores a marker rather than an address; onCreateView maps it to the section path. Any
        // type other than 0 or 1 leaves "url" unset, so onCreateView returns no view.
        if (type == 0) args.putString("url", "content.type.catalogo.series");
        if (type == 1) args.putString("url", "content.type.catalogo.pelis");

        // Read in onCreateView only for the analytics event; the spinners start from their first
        // entries.
        args.putString("genero", genre);
        args.putString("mostrar", order);

        fragment.setArguments(args);
        return fragment;
    }

    public static ContenedorFragment newUrlInstance(String url) {
        ContenedorFragment fragment = new ContenedorFragment();

        Bundle args = new Bundle();
        // An address without "content.type" becomes list mode 1, or search mode 3 if it contains
        // "/search/".
        args.putString("url", url);

        fragment.setArguments(args);
        return fragment;
    }

    public static ContenedorFragment newSearchInstance(String query) {
        ContenedorFragment fragment = new ContenedorFragment();

        Bundle args = new Bundle();
        // The query is appended as given; the "/search/" segment is what makes onCreateView choose
        // search mode.
        args.putString("url", "https://www.megadede.com/search/" + query);

        fragment.setArguments(args);
        return fragment;
    }

    private Context context;
    /**
     * Session token handed to every new loader and replaced by the one each onLoaded returns.
     */
    public String token = "";
    /**
     * Last page requested. loadNextPage increments it before building the address, so -1 makes the
     * next request the first page.
     */
    public int page = 0;
    /**
     * 1 = list, 2 = catalogue, 3 = search; chooses how loadNextPage forms the address.
     */
    public int mode;

    /**
     * 0 means no genre filter is added to catalogue requests.
     */
    public int genreId = 0;
    public String sortUrl = "";
    /**
     * Shared by both catalogue spinners, so together they ignore their first two selection
     * callbacks.
     */
    public int spinnerChangeCount = 0;
    /**
     * Gates the endless-scroll listener; set from the last page loaded or from saved state.
     */
    public boolean hasMore = false;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Loader for the first page; it is created in onCreateView and started in onResume or replaced
     * on swipe.
     */
    private MediaListLoader loadTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Kept for starting ActividadContenido and for logging analytics when a title is
            // tapped.
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final String url = getArguments().getString("url");
        // A missing "url" argument, such as a catalogue with an unknown type, produces no view.
        if (url == null) return null;

        if (!url.contains("content.type")) {
            rootView = inflater.inflate(R.layout.fragmento_contenedor, container, false);
            baseUrl = url;
            mode = 1;

            if (url.contains("/search/")) mode = 3;

            // swipeRefresh must be assigned before setupRecyclerView, which hands it to the
            // endless-scroll listener.
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_main_tabs);
            setupRecyclerView();
            // Not started here; onResume runs it once the view is shown and the grid is still
            // empty.
            loadTask = new MediaListLoader(true, token, ContenedorFragment.this);
            final ContenedorFragment self = this;

            // Search results are never restored from saved state, so a recreated search fragment
            // loads again.
            if (!url.contains("/search/")) {
                if (savedInstanceState != null && savedInstanceState.getParcelableArrayList("Contenedores") != null) {
                    // Restore the previously loaded items.
                    ArrayList<Progress> tmp = savedInstanceState.getParcelableArrayList("Contenedores");
                    hasMore = savedInstanceState.getBoolean("moreContent");

                    showItems(tmp, hasMore);
                    Log.d("P-Log", "Resumed instance state");
                }

                int page = getArguments().getInt("page", 0);
                int posicion = getArguments().getInt("posicion", 0);

            }

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The running load is cancelled, and a fresh loader reruns the original
                    // address from page 0, because an AsyncTask can only be executed once.
                    loadTask.cancel(true);
                    page = 0;
                    loadTask = new MediaListLoader(true, token, self);
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    // Registered in the activity's shared background task list like every other
                    // load this fragment starts.
                    ActividadPrincipal.backgroundTasks.add(loadTask);
                }
            });

        } else if (url.contains("content.type.catalogo")) {
            rootView = inflater.inflate(R.layout.fragmento_contenedor_catalogo, container, false);
            TextView tv = (TextView) rootView.findViewById(R.id.tv_nocontent);
            tv.setText(getString(R.string.catalogo_no_match));

            String generos = getArguments().getString("genero");
            String mostrar = getArguments().getString("mostrar");

            // Stays empty for an unknown marker; the two known markers map to the series and movie
            // sections.
            baseUrl = "";
            if (url.equals("content.type.catalogo.series")) baseUrl = "https://www.megadede.com/series";
            if (url.equals("content.type.catalogo.pelis")) baseUrl = "https://www.megadede.com/pelis";
            mode = 2;
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_main_tabs);
            setupRecyclerView();
            loadTask = new MediaListLoader(true, token, ContenedorFragment.this);

            if (savedInstanceState != null && savedInstanceState.getParcelableArrayList("Contenedores") != null) {
                // Restore the previously loaded items.
                ArrayList<Progress> tmp = savedInstanceState.getParcelableArrayList("Contenedores");
                hasMore = savedInstanceState.getBoolean("moreContent");

                showItems(tmp, hasMore);
                Log.d("P-Log", "Resumed instance state");
            }
            // Runs after any restore so that spinner callbacks see the restored items and baseUrl
            // is already set for choosing the genre arrays.
            setupCatalogSpinners();
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadTask.cancel(true);
                    // -1 makes loadNextPage request page 0 with the current sort and genre, and
                    // page 0 requests are marked as fresh loads.
                    page = -1;
                    rootView.findViewById(R.id.tv_nocontent).setVisibility(View.GONE);
                    loadNextPage();
                }
            });


            // Track catalog searches with firebase event
            Bundle bundleA = new Bundle();
            // Logged each time the catalogue view is created, including when it is recreated.
            bundleA.putString(FirebaseAnalytics.Param.ITEM_NAME, "Catalogo");
            bundleA.putString(FirebaseAnalytics.Param.GROUP_ID, mostrar);
            bundleA.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, generos);
            bundleA.putString(FirebaseAnalytics.Param.CONTENT_TYPE, url.equals("content.type.catalogo.series") ? "Series" : "Peliculas");
            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SEARCH, bundleA);

        }

        return rootView;
    }

    @Override
    public void onContentClicked(int position, View v) {
        // The position is resolved through the live adapter, so it must index the adapter's
        // current item list.
        Progress item = ((ContentAdapter) ((RecyclerView) rootView.findViewById(R.id.rv_contenedores)).getAdapter()).getItem(position);
        Intent intent = new Intent(context, ActividadContenido.class);
        // Send url to next activity
        intent.putExtra("url", item.getPageUrl());
        intent.putExtra("title", item.getName());
        intent.putExtra("id", (int) item.getId());

        if (v != null) {
            // The clicked view is assumed to be the cover ImageView whose drawable is a
            // BitmapDrawable; its bitmap travels in the intent so the next screen can show it at
            // once.
            ImageView ivPortada = (ImageView) v;
            if (ivPortada.getDrawable() != null) {
                BitmapDrawable drawable = (BitmapDrawable) ivPortada.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                intent.putExtra("portada", bitmap);
            }
        }

        // Track visited content with firebase event
        Bundle bundleA = new Bundle();
        // A page address under the single-movie path counts as a visited movie; any other counts
        // as a visited series.
        bundleA.putString(FirebaseAnalytics.Param.ITEM_NAME, item.getPageUrl().contains("https://www.megadede.com/peli/") ? "Peliculas visitadas" : "Series visitadas");
        bundleA.putString(FirebaseAnalytics.Param.VALUE, item.getName());
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundleA);

        // The tapped cover is the shared element named "imagen_portada" for the transition into
        // ActividadContenido.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), v, "imagen_portada");

        // start the new activity
        context.startActivity(intent, options.toBundle());
    }

    @Override
    public void onLoaded(int status, ArrayList<Progress> items, int nextPage, String userToken) {
        // Stored before anything else so the next loader, whether from scroll, swipe or spinner,
        // sends the newest token.
        token = userToken;
        // Any positive next-page marker means more pages exist, which enables endless scrolling.
        if (status == 0) showItems(items, nextPage > 0);
        else {
            if (getActivity() != null)
                Toast.makeText(getActivity(), ErrorMessages.getMessage(getActivity(), status), Toast.LENGTH_SHORT).show();
            // Status 5 also logs the user out after the error toast.
            if (status == 5)
                Utils.forActivity(getActivity()).logout(null);
        }
        // Stops the swipe spinner whether the load succeeded or failed.
        swipeRefresh.setRefreshing(false);
        if (this.page == 0) {
            rootView.findViewById(R.id.pb_cargando).setVisibility(View.GONE);
            // A first page without titles shows the layout's no-content text (the catalogue's
            // no-match message) instead of an empty grid.
            rootView.findViewById(R.id.tv_nocontent).setVisibility(status == 0 && items.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // A marker above 1 (a pending page's last id) is the page that the next loadNextPage
        // requests: with nextPage 3, page becomes 2, so the next request is page 3.
        if (nextPage > 1) this.page = nextPage - 1;
    }

    @Override
    public void onStart(Boolean borrar) {
        // A load that starts afresh (the first one, a swipe or a catalogue's first page) empties
        // the list and restarts paging from 0 before the new items arrive.
        if (borrar) {
            rootView.findViewById(R.id.pb_cargando).setVisibility(View.VISIBLE);
            page = 0;
            if (recyclerView.getAdapter() != null) {
                ((ContentAdapter) recyclerView.getAdapter()).getItems().clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * @param items to display
     */
    public void showItems(ArrayList<Progress> items, boolean more) {
        // A fragment that is no longer attached ignores late results.
        if (getActivity() == null) return;

        final RecyclerView recycler = (RecyclerView) rootView.findViewById(R.id.rv_contenedores);
        final GridLayoutManager layoutManager = (GridLayoutManager) recycler.getLayoutManager();

        // The column count needs the measured width, which is known only after layout. The
        // listener removes itself, so it runs once for each showItems call.
        recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //now we can retrieve the width and height
                try {

                    if (Build.VERSION.SDK_INT > 16) {
                        recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {

                        recycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    float width = recycler.getMeasuredWidth();
                    float width_item = getActivity().getResources().getDimension(R.dimen.contenedor_width_real);
                    // Columns = floor(measured width / item width); for example, 1080 px over 320
                    // px items gives floor(3.375) = 3. A width narrower than one item gives 0 and
                    // keeps the current span.
                    int columns = (int) Math.floor(width / width_item);

                    if (columns > 0) {
                        layoutManager.setSpanCount(columns);
                        layoutManager.requestLayout();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ContentAdapter adapter = (ContentAdapter) recycler.getAdapter();
        if (adapter == null) {
            // The first batch creates the adapter around the given list. Stable ids keep rows from
            // rebinding as later pages are appended.
            RecyclerView.Adapter mAdapter = new ContentAdapter(items, this);
            mAdapter.setHasStableIds(true);
            recycler.setAdapter(mAdapter);
        } else {
            ArrayList<Progress> existing = adapter.getItems();
            int oSize = existing.size();

            // Later batches are appended while skipping titles already present (by equals), and
            // only the new tail is announced. With 20 existing items and 5 new ones, positions 20
            // to 24 are inserted.
            for (Progress p : items) {
                if (!existing.contains(p))
                    existing.add(p);
            }

            adapter.notifyItemRangeInserted(oSize, existing.size() - oSize);
        }

        hasMore = more;
    }

    public void setupCatalogSpinners() {
        /** Catalogo Mostrar Spinner **/
        Spinner spinnerMostrar = (Spinner) rootView.findViewById(R.id.catalogo_mostrar);
        ArrayAdapter<CharSequence> spinnerMostrarAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.catalogo_mostrar, android.R.layout.simple_spinner_item);
        spinnerMostrarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMostrar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Setting the adapter makes each spinner report its initial selection, which gives
                // counts 0 and 1. Only the third and later selections reset to page 0 and reload.
                if (spinnerChangeCount++ > 1) {
                    page = -1;
                    // The sort array and its address array are parallel: the chosen position picks
                    // the path suffix that loadNextPage appends to baseUrl.
                    sortUrl = getActivity().getResources().getStringArray(R.array.catalogo_mostrar_url)[position];
                    loadNextPage();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerMostrar.setAdapter(spinnerMostrarAdapter);

        /** Catalogo Genero Spinner **/
        Spinner spinnerGenero = (Spinner) rootView.findViewById(R.id.catalogo_genero);
        ArrayAdapter<CharSequence> spinnerGeneroAdapter;
        // Movie and series catalogues use different genre lists and id arrays, chosen by whether
        // baseUrl contains "/peli".
        if (baseUrl.contains("/peli")) {
            spinnerGeneroAdapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.catalogo_genero_pelis, android.R.layout.simple_spinner_item);
        } else
            spinnerGeneroAdapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.catalogo_genero_series, android.R.layout.simple_spinner_item);

        spinnerGeneroAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGenero.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (spinnerChangeCount++ > 1) {
                    page = -1;
                    // The id arrays are parallel to the genre labels shown, so the selected
                    // position maps to the genre id sent to the server.
                    if (baseUrl.contains("/peli"))
                        genreId = getActivity().getResources().getIntArray(R.array.catalogo_genero_pelis_id)[position];
                    else
                        genreId = getActivity().getResources().getIntArray(R.array.catalogo_genero_series_id)[position];
                    loadNextPage();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerGenero.setAdapter(spinnerGeneroAdapter);
    }

    public void loadNextPage() {
        // Incremented first, so page holds the number just requested when onLoaded later adjusts
        // it.
        page++;

        switch (mode) {
            case 1:
                // The pending-series list takes the page number directly after its path, while
                // other lists use "/index/<page>".
                if (baseUrl.contains("/series/mypending/"))
                    ActividadPrincipal.backgroundTasks.add(new MediaListLoader(false, token, ContenedorFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "https://www.megadede.com/series/mypending/" + page));
                else
                    ActividadPrincipal.backgroundTasks.add(new MediaListLoader(false, token, ContenedorFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            baseUrl + "/index/" + page));
                break;
            case 2:
                String url = baseUrl + sortUrl;
                // Page 0 requests the bare path. Later pages add "/index/<n>" with no sort, or
                // "/<n>" after a sort suffix; for example, page 2 without a sort gives baseUrl +
                // "/index/2".
                if (page > 0) {
                    if (sortUrl.equals("")) url += "/index/" + page;
                    else url += "/" + page;
                }
                // Every catalogue request carries fixed quality and year filters, plus a genre
                // filter when genreId is non-zero.
                url += "?quality=1&year=1990;2017";
                if (genreId != 0) url += "&genre_id=" + genreId;
                // Only the first page asks for the first filter set and uses a fresh loader, which
                // lets onStart clear the grid before the new results arrive.
                if (page == 0) url += "&first_filters=1";
                ActividadPrincipal.backgroundTasks.add(new MediaListLoader(page == 0, token, ContenedorFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url));
                break;
            case 3:
                // Search pages are requested by result offset in steps of 25: page 2 asks for
                // offset 50.
                int pageNumSearch = page * 25;

                ActividadPrincipal.backgroundTasks.add(new MediaListLoader(false, token, ContenedorFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        baseUrl + "/" + pageNumSearch));
                break;
        }
    }

    public void setupRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_contenedores);
        recyclerView.setHasFixedSize(true);

        recyclerView.setNestedScrollingEnabled(false);

        // Children fade in over 400 ms while sliding up from one screen height below. The 0.2
        // delay staggers each child's start.
        final AnimationSet animationLayout = new AnimationSet(true);
        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(400);
        fadeInAnimation.setFillAfter(true);
        animationLayout.addAnimation(fadeInAnimation);


        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenHeight = metrics.heightPixels;

        Animation animation = new TranslateAnimation(0, 0, screenHeight, 0);
        animation.setInterpolator(new DecelerateInterpolator(4.0f));
        animation.setDuration(400);
        animationLayout.addAnimation(animation);


        LayoutAnimationController animationController = new LayoutAnimationController(animationLayout, .2f);
        recyclerView.setLayoutAnimation(animationController);

        GridLayoutManager lm;

        // Starts as a 3-column grid in every mode set before this call; showItems then resets the
        // span to fit the width.
        if (mode != 0) lm = new GridLayoutManager(getActivity(), 3);
        else lm = new GridLayoutManager(getActivity(), 1);

        recyclerView.setLayoutManager(lm);
        recyclerView.addOnScrollListener(new EndlessScrollListener(lm, swipeRefresh) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Scroll-triggered loads run only while the last result reported more pages.
                if (hasMore)
                    loadNextPage();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when nothing is shown yet, so restored or already loaded items are not
        // fetched again when the fragment resumes.
        if (recyclerView.getAdapter() == null || ((ContentAdapter) recyclerView.getAdapter()).getItems().size() == 0) {
            if (loadTask != null)
                try {
                    // Executing the same AsyncTask twice throws, so a loader that has already
                    // started is caught here instead of starting again.
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl);
                    ActividadPrincipal.backgroundTasks.add(loadTask);
                    Log.d("P-Log", "Loading page " + baseUrl);
                } catch (RuntimeException e) {
                    Log.d("P-log", "Async is already running");
                }
        } else {
            swipeRefresh.setRefreshing(false);
            // With items already present, the progress indicator is hidden when the grid is still
            // on its first page.
            if (page == 0) rootView.findViewById(R.id.pb_cargando).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only once the adapter exists. onCreateView reads back these same keys to rebuild
        // the grid without reloading.
        if (rootView != null && recyclerView != null && recyclerView.getAdapter() != null) {
            outState.putParcelableArrayList("Contenedores", ((ContentAdapter) recyclerView.getAdapter()).getItems());
            outState.putBoolean("moreContent", hasMore);
        }
    }
}
