/*
 * Shows a comment thread in a RecyclerView, fetching pages of comments in the background and
 * posting new comments or replies. It runs in one of two modes. Created with a nonzero id
 * argument, it loads its own thread, animates itself over the content pager and posts with the
 * token taken from the fetched page. Otherwise it shows the comments the host activity has already
 * loaded and posts with the activity's token and content id. getComments fetches and parses a page
 * and hands the result to display_content; reply clicks add an input row through
 * onComentarioClick, and every submission goes through makeComment, which sends the request and
 * inserts a local comment.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadLogin;
import com.RaltaTro.Megadede.Adapters.AdapterComentarios;
import com.RaltaTro.Megadede.CustomViews.EndlessRecyclerViewScrollListener;
import com.RaltaTro.Megadede.CustomViews.ExpandAnimation;
import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.Elementos.Comentario;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.network.PageParser;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;

import java.util.ArrayList;
import java.util.Random;

public class FragmentoComentarios extends Fragment implements AdapterComentarios.comentarioClickListener {
    private RecyclerView rv;
    private AdapterComentarios ac;
    private ActividadContenido actividad;
    private View rootView;
    /**
     * Filled by getComments from the fetched page's meta tag; it stays empty until a fetch finds
     * it, and makeComment refuses to post while it is empty.
     */
    private String token = "";
    /**
     * Holds only the latest background fetch, because each load-more replaces the reference;
     * onDestroyView cancels it.
     */
    private AsyncTask async;

    /**
     * Listing URL without the paging cursor. It is set in onCreateView in standalone mode or built
     * on the first load-more, and the last wall comment id is appended for each next page.
     */
    private String baseurl = "";

    /**
     * An id of 0 makes onCreateView show the host activity's comments instead of fetching its own.
     */
    public static FragmentoComentarios newInstance(long movid, String Wallcom) {
        Bundle bn = new Bundle();
        bn.putLong("id", movid);
        bn.putString("cabecera", Wallcom);
        FragmentoComentarios f = new FragmentoComentarios();
        f.setArguments(bn);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be ActividadContenido, whose fields are read in the else
        // branch and by makeComment.
        actividad = (ActividadContenido) getActivity();
        rootView = inflater.inflate(R.layout.fragmento_comentarios, container, false);
        if (getArguments() != null && getArguments().getLong("id", 0L) != 0) {
            baseurl = "https://www.megadede.com/comments/get/8/" + getArguments().getLong("id", 0L);
            async = new getComments().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseurl);
            View vpcontent = getActivity().findViewById(R.id.st_contenido);
            // The content view shrinks from its current height y to 0 while the root grows to y
            // plus the pager height, so the fragment takes over the space both used.
            int y = vpcontent.getHeight();
            ExpandAnimation r = new ExpandAnimation(vpcontent);
            r.setHeightRange(y, 0);
            r.setDuration(600);
            vpcontent.startAnimation(r);

            int x = rootView.getHeight();
            int lo = getActivity().findViewById(R.id.vp_contenido).getHeight();
            ExpandAnimation rz = new ExpandAnimation(rootView);
            rz.setHeightRange(x, y + lo);
            rz.setDuration(600);
            rootView.bringToFront();
            rootView.startAnimation(rz);
            LayoutInflater inf = inflater;
            // Inflated without a parent and inserted at index 0 of ly_comments, so the header text
            // sits above the list.
            View vi = inf.inflate(R.layout.elemento_cabecera_comentarios, null);
            ViewGroup comments = rootView.findViewById(R.id.ly_comments);
            comments.addView(vi, 0);
            TextView texto = vi.findViewById(R.id.tv_cabecera_comentarios);
            texto.setText(getArguments().getString("cabecera"));
            rootView.findViewById(R.id.bt_com_main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText e = rootView.findViewById(R.id.et_com_main);
                    String txcomment = e.getText().toString();
                    e.getText().clear();
                    // Position -1 marks a top-level post on this standalone thread; makeComment
                    // sends it to the type 8 endpoint and then treats it as position 0.
                    makeComment(txcomment, -1, token, getArguments().getLong("id", 0L));
                }
            });
        } else {
            // If the activity has no comments yet, the root fills its parent and the list gets no
            // adapter, so makeComment returns early until display_content runs.
            if (actividad.loaded) {
                display_content(actividad.comentarios);
            } else {
                rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }

            rootView.findViewById(R.id.bt_com_main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText e = rootView.findViewById(R.id.et_com_main);
                    String txcomment = e.getText().toString();
                    e.getText().clear();
                    // Position 0 posts a top-level comment with the activity's token and content
                    // id.
                    makeComment(txcomment, 0, actividad.token, actividad.content_id);
                }
            });
        }
        return rootView;
    }

    /**
     * The first call creates the adapter and endless scrolling. Later calls append only comments
     * the list does not already contain and notify the range from the old size. Example: 20 items
     * and a new page of 10 with 2 already present gives 8 added and notifyItemRangeInserted(20,
     * 8).
     */
    public void display_content(ArrayList<Comentario> comentarios) {
        rv = rootView.findViewById(R.id.rv_comentarios);
        ac = (AdapterComentarios) rv.getAdapter();
        if (ac == null) {
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            rv.setLayoutManager(llm);
            ac = new AdapterComentarios(comentarios, this);
            // Stable ids come from Comentario ids, which is why local comments get distinct random
            // ids.
            ac.setHasStableIds(true);
            rv.setAdapter(ac);
            // The input bar is shown only once the list has an adapter.
            rootView.findViewById(R.id.ly_com_main).setVisibility(View.VISIBLE);
            rv.addOnScrollListener(new EndlessRecyclerViewScrollListener(llm) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // The next page starts after the id of the last wall comment
                    long li = ac.getItem(ac.getWallCommentPosition(ac.getItemCount() - 1)).getId();
                    // Activity mode builds the URL here: tipo 0 lists with type 5, any other tipo
                    // with type 4.
                    if (baseurl.equals(""))
                        baseurl = "https://www.megadede.com/comments/get/" + (actividad.tipo == 0 ? "5" : "4") + "/" + actividad.content_id;
                    async = new getComments().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseurl + "/" + li);
                }
            });
        } else {
            int start = ac.getArrayList().size();
            int position = comentarios.size();
            int c = 0;
            for (int i = 0; i < position; i++) {
                if (!ac.getArrayList().contains(comentarios.get(i))) {
                    ac.getArrayList().add(comentarios.get(i));
                    c++;
                }
            }
            ac.notifyItemRangeInserted(start, c);
        }
    }

    /**
     * Fetches one URL. Result 0 means success. Any other code is shown as a toast, and code 5 also
     * logs out and opens the login screen with the activity's url.
     */
    private class getComments extends AsyncTask<String, Void, Integer> {
        private ArrayList<Comentario> comentarios;
        private HttpRequest networkUtils = new HttpRequest();

        @Override
        protected Integer doInBackground(String... strings) {
            int result = networkUtils.enableJsonParsing().fetch(strings[0]);
            if (result != 0) return result;
            String html_page = networkUtils.getBody();

            // The page's token is needed to post replies
            String search = "<meta name=\"_token\" content=\"";
            // If the meta tag is absent, indexOf returns -1. The c > offset check assigns the
            // token only when a closing marker follows offset; otherwise the earlier token is
            // kept.
            int offset = html_page.indexOf(search) + search.length();
            int c = html_page.indexOf("\"/>", offset);
            String flag = html_page;
            if (c > offset) token = flag.substring(offset, c);

            PageParser d = new PageParser();
            // Stored in a field so onPostExecute can pass it to display_content on the UI thread.
            comentarios = d.parseComments(html_page);
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) display_content(comentarios);
            else
                Toast.makeText(getActivity(), ErrorMessages.getMessage(getActivity(), result), Toast.LENGTH_SHORT).show();
            if (result == 5) {
                Intent i = new Intent(getActivity(), ActividadLogin.class);
                i.setData(Uri.parse(actividad.url));
                Utils.forActivity(getActivity()).logout(i);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelling also stops the request that is still in progress.
            if (networkUtils != null) networkUtils.disconnect();
        }
    }

    @Override
    public void onComentarioClick(int position) {
        AdapterComentarios ac = (AdapterComentarios) rv.getAdapter();
        int newPosition = ac.getNextCommentPosition(position);
        if (ac.getItemViewType(newPosition - 1) != 2) {
            Comentario c = new Comentario();
            c.setTipo(2);
            // The input row takes the measured height of the main input bar.
            ac.setNewCommentHeight(rootView.findViewById(R.id.ly_com_main).getMeasuredHeight());
            ac.getArrayList().add(newPosition, c);
            ac.notifyItemInserted(newPosition);
        }
    }

    /**
     * position picks the endpoint. 0 posts to type 5 or 4 by actividad.tipo, -1 to type 8, and any
     * other value replies through type 3 with id as the wall comment's id. Negative ids belong to
     * local comments, so replying to them is blocked; guests are blocked; empty or single-space
     * text is ignored.
     */
    public void makeComment(String comment, int position, String token, long id) {
        if (rv == null) return;
        final AdapterComentarios ac = (AdapterComentarios) rv.getAdapter();
        if (ac == null) return;
        if (id != 0 && !token.equals("")) {
            if (id < 0) {
                Toast.makeText(actividad, "Por favor recarga la ficha para responder a tus comentarios", Toast.LENGTH_SHORT).show();
                return;
            }
            if (MyAPP.getInstance().getUserData().isGuest()) {
                Toast.makeText(actividad, "Hace falta estar registrado para comentar", Toast.LENGTH_SHORT).show();
                return;
            }
            if (comment.equals(" ") || comment.equals("")) return;

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("content", comment);
            // The encoded query gives a form body of the form content=<encoded text>.
            String params = builder.build().getEncodedQuery();
            if (position == 0) HttpRequest.execute("https://www.megadede.com/create/comment/" + (actividad.tipo == 0 ? "5" : "4") + "/" + id, params, token);
            else if (position == -1) {
                HttpRequest.execute("https://www.megadede.com/create/comment/8/" + id, params, token);
                position = 0;
            } else HttpRequest.execute("https://www.megadede.com/create/comment/3/" + id, params, token);

            final Comentario c = new Comentario();
            c.setComment(comment);
            if (position == 0) c.setTipo(0);
            else c.setTipo(1);
            c.setUser(((MyAPP) getActivity().getApplication()).getUserData().getRealusername());
            c.setDate("Ahora");
            // Locally added comments get a negative id (the sign bit set) until the page is reloaded
            c.setId(new Random().nextLong() | Long.MIN_VALUE);

            // For a reply, position is the input row, which is removed and replaced by the new
            // tipo 1 comment at the same index. Top-level comments are inserted at index 0, and
            // the list scrolls to the new item.
            if (position != 0) {
                ac.getArrayList().remove(position);
                ac.notifyItemRemoved(position);
            }
            ac.getArrayList().add(position, c);
            ac.notifyItemInserted(position);
            rv.scrollToPosition(position);
        } else Toast.makeText(actividad, "Por favor espera a que cargue la ficha", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onBotonClick(String comment, int position) {
        AdapterComentarios ac = (AdapterComentarios) rv.getAdapter();
        Comentario c = ac.getItem(ac.getWallCommentPosition(position));
        long id = c.getId();
        makeComment(comment, position, actividad.token, id);
    }

    @Override
    public void onDestroyView() {
        // After cancel, AsyncTask runs onCancelled instead of onPostExecute, so a late result
        // never reaches the discarded view.
        if (async != null) async.cancel(true);
        super.onDestroyView();
    }
}
