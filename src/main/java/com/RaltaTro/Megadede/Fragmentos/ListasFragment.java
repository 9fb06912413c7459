/*
 * Shows one tab of lists fetched from the server in a RecyclerView, loads further pages as the
 * user scrolls, and reloads everything on pull-to-refresh. newInstance stores a base URL and a tab
 * index in the arguments, onCreate reads the URL, and onCreateView builds the recycler and starts
 * the first page through loadNextPage. ListaLoadTask fetches and splits the HTML in the
 * background, then merges the results into the items list, which the adapter reads through
 * getLists. Follow and unfollow requests need a CSRF token: until TokenTask has read one from the
 * page, requests wait in pendingFollows and are sent once the token arrives.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.RaltaTro.Megadede.Actividades.ActividadLista;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.CustomViews.EndlessScrollListener;
import com.RaltaTro.Megadede.Elementos.Lista;
import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.Adaptadores.MediaListAdapter;
import com.RaltaTro.Megadede.network.HttpRequest;

import java.util.ArrayList;

public class ListasFragment extends Fragment implements MediaListAdapter.ListListener {
    private SwipeRefreshLayout swipeRefresh;
    private String url;
    private AsyncTask loadTask;
    private MediaListAdapter adapter;
    private View rootView;
    /**
     * Starts at -1 so the first loadNextPage call moves it to 0. The load task treats page 0 as a
     * fresh load: it clears the list and shows the spinner.
     */
    private int page = -1;
    /**
     * Set from the last page fetched; the scroll listener only asks for another page while this is
     * true.
     */
    private boolean hasMore = false;
    /**
     * Empty means no CSRF token has been read yet, and setFollowing then queues requests instead
     * of sending them. Refresh empties it again.
     */
    private String token = "";
    /**
     * Keeps at most one TokenTask started per token. It is reset on refresh or on a failed token
     * fetch, so a later follow tries again.
     */
    boolean tokenRequested = false;
    /**
     * Queued (list id, follow flag) pairs waiting for a token.
     */
    ArrayList<Pair<Long, Integer>> pendingFollows;
    private ArrayList<Lista> items;

    /**
     * A follow value of 1 requests the follow path and any other value the unfollow path. For
     * example, id 42 with follow 0 ends in set/lista/42/unfollow.
     */
    public static void setFollow(long id, int follow, String token) {
        HttpRequest.execute("https://www.megadede.com/set/lista/" +
                id + (follow == 1 ? "/follow" : "/unfollow"), "", token);
    }


    public ListasFragment() {
        pendingFollows = new ArrayList<>(5);
    }

    /**
     * Position 0 maps to the user's own lists, 1 to followed lists and 2 to top lists; any other
     * position gets an empty URL. The position is stored as well, so onCreateView can pick the
     * matching empty-state message.
     */
    public static ListasFragment newInstance(int posicion) {
        ListasFragment fragment = new ListasFragment();
        Bundle b = new Bundle();
        String url;
        switch (posicion) {
            case 0:
                url = "https://www.megadede.com/listas/yours/";
                break;
            case 1:
                url = "https://www.megadede.com/listas/following/";
                break;
            case 2:
                url = "https://www.megadede.com/listas/top/";
                break;
            default:
                url = "";
                break;
        }
        b.putString("url", url);
        b.putInt("posicion", posicion);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The offset is page * 5 and is appended straight to the base URL, so page 2 requests base +
     * "10", or base + "30" for top lists. The task is kept in loadTask so refresh can cancel it,
     * and it is also registered in ActividadPrincipal.backgroundTasks.
     */
    private void loadNextPage() {
        page++;
        int factor = 5;
        int offset = page * factor;
        // the top lists use a three times larger offset per page
        if (url.contains("/listas/top/")) offset *= 3;
        loadTask = new ListaLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url + offset);
        ActividadPrincipal.backgroundTasks.add(loadTask);
    }

    /**
     * Posts the change to the UI thread, so callers on any thread can use it. Nothing happens
     * before the adapter exists or once the fragment is detached, and the adapter is checked again
     * inside the runnable.
     */
    private void refreshAdapter() {
        if (adapter == null) return;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Creates the list on first use, so it never returns null. The adapter reads this same list,
     * so whatever is added here is what it shows.
     */
    @Override
    public ArrayList<Lista> getLists() {
        return items == null ? (items = new ArrayList<>(0)) : items;
    }

    @Override
    public void setFollowing(long id, int follow) {
        // With no token, only the first call starts TokenTask, and every call queues its request;
        // with a token, the request is sent at once.
        if (token.equals("")) {
            if (!tokenRequested) {
                tokenRequested = true;
                new TokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            pendingFollows.add(new Pair<>(id, follow));
        } else {
            setFollow(id, follow, token);
        }
    }

    @Override
    public void onListSelected(Lista lista) {
        // The list URL is relative, so it is prefixed with the site root before being passed to
        // ActividadLista.
        Intent intent = new Intent(getActivity(), ActividadLista.class);
        intent.putExtra("url", "https://www.megadede.com" + lista.getUrl());
        intent.putExtra("title", lista.getTitle());
        getActivity().startActivity(intent);
    }

    /**
     * Skips items already present (by Lista.equals), so overlapping pages add no duplicates.
     * hasMore is replaced by the newest page's flag.
     */
    public void addItems(ArrayList<Lista> items, boolean hasMore) {
        for (Lista lista : items) {
            if (!getLists().contains(lista)) getLists().add(lista);
        }
        refreshAdapter();
        this.hasMore = hasMore;
    }

    public void setupRecycler() {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_contenedores);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        // Each row fades in and slides up from a full screen height below over 400 ms.
        AnimationSet set = new AnimationSet(true);
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(400);
        fadeIn.setFillAfter(true);
        set.addAnimation(fadeIn);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Animation translate = new TranslateAnimation(
                0, 0, metrics.heightPixels, 0);
        translate.setInterpolator(new DecelerateInterpolator(4f));
        translate.setDuration(400);
        set.addAnimation(translate);

        // A delay of 0.2 starts each row 20% of the duration (80 ms) after the one before it.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.2f);
        recyclerView.setLayoutAnimation(controller);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The listener's own page argument is ignored; loadNextPage uses the fragment's page
        // counter and runs only while hasMore is true.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager, swipeRefresh) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (hasMore) {
                    loadNextPage();
                }
            }
        });
        adapter = new MediaListAdapter(this);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // swipeRefresh must be assigned before setupRecycler, because the scroll listener receives
        // it. page is reset to -1 so a recreated view starts again at page 0.
        rootView = inflater.inflate(R.layout.fragmento_contenedor, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_main_tabs);
        setupRecycler();
        page = -1;
        loadNextPage();
        // The message is picked by tab position from a string array, using position 0 when the
        // argument is absent.
        String[] messages = getResources().getStringArray(R.array.listas_not_found);
        TextView notFoundView = (TextView) rootView.findViewById(R.id.tv_nocontent);
        notFoundView.setText(messages[getArguments().getInt("posicion", 0)]);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cancels the running load and restarts from page 0. It also clears the token so
                // the next follow fetches a new one.
                loadTask.cancel(true);
                page = -1;
                token = "";
                tokenRequested = false;
                loadNextPage();
                ActividadPrincipal.backgroundTasks.add(loadTask);
            }
        });
        return rootView;
    }

    /**
     * Fetches one page in the background and parses it into Lista items; the results are applied
     * on the UI thread in onPostExecute.
     */
    private class ListaLoadTask extends AsyncTask<String, Integer, ArrayList<Lista>> {
        /**
         * 0 means success; any other code comes from HttpRequest.fetch and is turned into a
         * message by ErrorMessages.
         */
        int errorCode = 0;
        boolean lastHasMore;
        View emptyView;

        @Override
        protected ArrayList<Lista> doInBackground(String... params) {
            ArrayList<Lista> items = new ArrayList<>(15);
            HttpRequest request = new HttpRequest();
            request.setCsrfToken(token);
            request.enableJsonParsing();
            errorCode = request.fetch(params[0]);
            if (errorCode != 0) return new ArrayList<>(0);
            String html = request.getBody();
            // The HTML is split on the opening tag of each list card. The chunk before the first
            // card, and any chunk Lista.parse rejects, gives null and is skipped.
            String separador = "<div class=\"lista model\" data-model=\"10\"";
            String[] contents = html.split(separador);
            for (String content : contents) {
                Lista item = Lista.parse(content);
                if (item != null) {
                    // This is overwritten for every parsed card, so only the last card's chunk
                    // decides whether more pages exist.
                    lastHasMore = content.contains(
                            "<div class=\"onclick load-more-icon no-json\"");
                    items.add(item);
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<Lista> items) {
            super.onPostExecute(items);
            // On failure, a toast is shown, and error code 5 also logs the user out through Utils.
            if (errorCode == 0) addItems(items, lastHasMore);
            else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(),
                            ErrorMessages.getMessage(getActivity(), errorCode), Toast.LENGTH_SHORT).show();
                }
                if (errorCode == 5) {
                    Utils.forActivity(getActivity()).logout(null);
                }
            }
            swipeRefresh.setRefreshing(false);
            // Only a first page hides the loading spinner. If it brings no items, including after
            // an error, the empty-state text is shown.
            if (page == 0) {
                rootView.findViewById(R.id.pb_cargando).setVisibility(View.GONE);
                if (items == null || items.isEmpty()) emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyView = rootView.findViewById(R.id.tv_nocontent);
            emptyView.setVisibility(View.GONE);
            if (page == 0) {
                rootView.findViewById(R.id.pb_cargando).setVisibility(View.VISIBLE);
                if (getLists() != null) {
                    getLists().clear();
                    refreshAdapter();
                }
            }
        }
    }

    /**
     * Fetches the lists page and stores the content of its _token meta tag in the fragment's token
     * field, then sends or keeps the queued follows.
     */
    private class TokenTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            HttpRequest request = new HttpRequest();
            final int error = request.fetch("https://www.megadede.com/listas");
            if (error != 0) return error;
            String body = request.getBody();
            // reads the token from the page's _token meta tag
            int index = body.indexOf("<meta name=\"_token\" content=\"");
            if (index != -1) {
                // 29 is the length of the searched prefix, so the token starts right after the
                // opening quote and runs up to the next "/>. If the tag is absent, the token stays
                // empty while the task still reports 0.
                token = body.substring(index + 29, body.indexOf("\"/>", index));
            }
            return error;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            if (errorCode == 0 && pendingFollows != null) {
                for (Pair<Long, Integer> pending : pendingFollows) {
                    setFollow(pending.first, pending.second, token);
                }
                pendingFollows.clear();
                return;
            }
            tokenRequested = false;
            if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        ErrorMessages.getMessage(getActivity(), errorCode), Toast.LENGTH_SHORT).show();
            }
            if (errorCode == 5) {
                Utils.forActivity(getActivity()).logout(null);
            }
        }
    }
}
