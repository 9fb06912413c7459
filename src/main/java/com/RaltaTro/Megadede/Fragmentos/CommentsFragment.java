/*
 * Shows and posts comments for a content page in one of two modes, chosen by the "id" argument.
 * With no id, or an id of 0, it shows the comments the host ActividadContenido already loaded and
 * posts top-level comments with the activity's token and content id. With an id, it loads that
 * comment thread itself through CommentsLoadTask, grows over the tab strip and view pager, and
 * posts with the token parsed from the fetched page. Both modes go through showComments, which
 * builds the adapter on first use and appends the later pages that an endless scroll listener
 * fetches. The adapter calls back onCommentClicked and onReplySent for inline replies.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadLogin;
import com.RaltaTro.Megadede.CustomViews.EndlessScrollListener;
import com.RaltaTro.Megadede.CustomViews.ExpandAnimation;
import com.RaltaTro.Megadede.Elementos.Comment;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.Adaptadores.CommentsAdapter;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.RaltaTro.Megadede.network.PageParser;

import java.util.ArrayList;
import java.util.Random;

public class CommentsFragment extends Fragment implements CommentsAdapter.CommentsListener {

    /**
     * Inflated in onCreateView. showComments and the click handlers look their views up in it, so
     * it must be set before they run.
     */
    private View rootView;

    private ActividadContenido activity;
    private UserData userData = UserData.getInstance();

    /**
     * CSRF token parsed by CommentsLoadTask from the thread page and used only for posts in the id
     * mode.
     */
    private String token = "";
    /**
     * Base URL for loading comments. It is set in the id mode, or built on the first scroll load
     * in the content mode, and later pages add the last top-level comment id to it.
     */
    private String commentsUrl = "";

    private CommentsAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The latest load task, cancelled in onDestroyView; each new load replaces it.
     */
    private AsyncTask loadTask;

    public CommentsFragment() {
    }

    /**
     * id is a comment id to open as a thread, and cabecera is the header text shown above it. An
     * id of 0 selects the content mode.
     */
    public static CommentsFragment newInstance(long id, String cabecera) {
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putString("cabecera", cabecera);
        CommentsFragment fragment = new CommentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens a reply row, a Comment of type 2, just before the next top-level comment after the
     * clicked one, sized to the main comment box. Checking the item before that spot keeps a
     * second reply row from being inserted when one is already there.
     */
    @Override
    public void onCommentClicked(int position) {

        CommentsAdapter adapter = (CommentsAdapter) recyclerView.getAdapter();
        position = adapter.findNextTopLevel(position);

        if (adapter.getItemViewType(position - 1) != 2) {
            Comment newComment = new Comment();
            newComment.setType(2);
            adapter.setNewCommentHeight(rootView.findViewById(R.id.ly_com_main).getMeasuredHeight());
            adapter.getComments().add(position, newComment);
            adapter.notifyItemInserted(position);
        }
    }

    /**
     * The reply is posted to the top-level comment above the reply row, found with
     * findPreviousTopLevel, and always uses the activity's token.
     */
    @Override
    public void onReplySent(String reply, int position) {

        CommentsAdapter adapter = (CommentsAdapter) recyclerView.getAdapter();

        int topLevelPosition = adapter.findPreviousTopLevel(position);
        long commentId = adapter.getItem(topLevelPosition).getId();

        postComment(reply, position, activity.token, commentId);
    }

    /**
     * position chooses the kind of post: 0 is a top-level comment on the content, -1 is a comment
     * on the opened thread, and any other value is the index of the reply row being answered. The
     * request goes out through HttpRequest.execute, and a local copy enters the list at once
     * without waiting for the server.
     */
    public void postComment(String comment, int position, String localtoken, long commentId) {

        if (recyclerView == null)
            return;

        CommentsAdapter adapter = (CommentsAdapter) recyclerView.getAdapter();
        if (adapter == null)
            return;

        // An id of 0 or an empty token means the page hasn't loaded yet. A negative id marks a
        // locally added comment, which has no server id to reply to. Guests can't post.
        if (commentId == 0 || localtoken.equals("")) {
            Toast.makeText(activity, "Por favor espera a que cargue la ficha", Toast.LENGTH_SHORT).show();
            return;
        } else if (commentId < 0) {
            Toast.makeText(activity, "Por favor recarga la ficha para responder a tus comentarios", Toast.LENGTH_SHORT).show();
            return;
        } else if (userData.isGuest()) {
            Toast.makeText(activity, "Hace falta estar registrado para comentar", Toast.LENGTH_SHORT).show();
            return;
        }

        // Empty input and a single space are ignored.
        if (!comment.equals("") && !comment.equals(" ")) {

            // Uri.Builder form-encodes the text; for example "a b&c" becomes content=a%20b%26c.
            String content = new Uri.Builder().appendQueryParameter("content", comment).build().getEncodedQuery();

            if (position == 0) {
                // The path segment is 5 for content type 0 and 4 otherwise, followed by the
                // content id.
                String url = "https://www.megadede.com/create/comment/" + (activity.contentType == 0 ? "5" : "4") + "/" + commentId;
                HttpRequest.execute(url, content, localtoken);
            } else if (position == -1) {
                String url = "https://www.megadede.com/create/comment/8/" + commentId;
                HttpRequest.execute(url, content, localtoken);
                // The thread comment is then shown at the top as a top-level entry.
                position = 0;
            } else {
                // Reply to the top-level comment whose id onReplySent passed in.
                String url = "https://www.megadede.com/create/comment/3/" + commentId;
                HttpRequest.execute(url, content, localtoken);
            }

            Comment newComment = new Comment();
            newComment.setComment(comment);

            // Type 0 is a top-level entry and type 1 is a reply.
            if (position == 0)
                newComment.setType(0);
            else
                newComment.setType(1);

            newComment.setUser(userData.getUsername());
            newComment.setDate("Ahora");

            // A negative id marks a comment added locally, not yet reloaded from the server; the
            // sign bit is set, so any random long gives one.
            Random rand = new Random();
            newComment.setId(rand.nextLong() | Long.MIN_VALUE);

            // For a reply, the new comment takes the place of the reply row; replying from row 7,
            // for example, removes row 7 and inserts the reply at 7.
            if (position != 0) {
                adapter.getComments().remove(position);
                adapter.notifyItemRemoved(position);
            }

            adapter.getComments().add(position, newComment);
            adapter.notifyItemInserted(position);
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * On the first call it wraps the given list in a new adapter, shows the comment box and
     * attaches the scroll loader. On later calls it appends the new page to the existing list.
     */
    public void showComments(ArrayList<Comment> comments) {

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_comentarios);
        adapter = (CommentsAdapter) recyclerView.getAdapter();

        if (adapter == null) {
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(manager);

            adapter = new CommentsAdapter(comments, this);
            // Stable ids let RecyclerView track items by Comment id across inserts and removals.
            adapter.setHasStableIds(true);
            recyclerView.setAdapter(adapter);
            rootView.findViewById(R.id.ly_com_main).setVisibility(View.VISIBLE);

            recyclerView.addOnScrollListener(new EndlessScrollListener(manager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {

                    // The next page starts after the last top-level comment. If that comment's id
                    // is 123, the request goes to commentsUrl + "/123".
                    int lastPosition = adapter.findPreviousTopLevel(adapter.getItemCount() - 1);
                    long lastTopId = adapter.getItem(lastPosition).getId();

                    if (commentsUrl.equals(""))
                        commentsUrl = "https://www.megadede.com/comments/get/" + (activity.contentType == 0 ? "5" : "4") + "/" + activity.contentId;

                    loadTask = new CommentsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentsUrl + "/" + lastTopId);
                }
            });
        } else {
            // Only comments the list doesn't already contain are appended, and the inserted range
            // starts at the old count. For example, 20 items plus 5 new ones notifies positions 20
            // to 24.
            int firstElement = adapter.getItemCount();
            int insertedElements=0;
            for (int i=0; i < comments.size(); i++) {
                if (!adapter.getComments().contains(comments.get(i))) {
                    adapter.getComments().add(comments.get(i));
                    insertedElements++;
                }
            }
            adapter.notifyItemRangeInserted(firstElement, insertedElements);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (ActividadContenido) getActivity();
        rootView = inflater.inflate(R.layout.fragmento_comentarios, container, false);

        // Content mode: there is no id argument, so the activity's own comments are used.
        if (getArguments() == null || getArguments().getLong("id", 0) == 0) {
            if (activity.loaded) {
                showComments(activity.comments);
            } else {
                // Before the activity has loaded, no list is shown, and the view fills its parent.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rootView.setLayoutParams(lp);
            }

            View bt_send_comment = rootView.findViewById(R.id.bt_com_main);
            bt_send_comment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EditText editText = rootView.findViewById(R.id.et_com_main);
                    String comment = editText.getText().toString();
                    editText.getText().clear();
                    // Top-level post on the content, using the activity's token and content id.
                    postComment(comment, 0, activity.token, activity.contentId);
                }
            });
        } else {
            // Thread mode: load the thread's comments from the type-8 path and take over the
            // screen.
            commentsUrl = "https://www.megadede.com/comments/get/8/" + getArguments().getLong("id", 0);
            loadTask = new CommentsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentsUrl);

            View tabStrip = getActivity().findViewById(R.id.st_contenido);
            int originalHeight = tabStrip.getHeight();

            // Over 600 ms the content tab strip shrinks to 0. The comments view grows by the
            // same height plus the view pager height, and bringToFront keeps it drawn on top.
            ExpandAnimation expand = new ExpandAnimation(tabStrip);
            expand.setHeightRange(originalHeight, 0);
            expand.setDuration(600);
            tabStrip.startAnimation(expand);

            int originalCommentsHeight = rootView.getHeight();
            // Target height is the view pager height plus the tab strip height that the first
            // animation takes away.
            int finalCommentsHeight = getActivity().findViewById(R.id.vp_contenido).getHeight() + originalHeight;

            ExpandAnimation expand2 = new ExpandAnimation(rootView);
            expand2.setHeightRange(originalCommentsHeight, finalCommentsHeight);
            expand2.setDuration(600);
            rootView.bringToFront();
            rootView.startAnimation(expand2);

            //Add elements to the layout
            @SuppressLint("InflateParams") View cabecera = inflater.inflate(R.layout.elemento_cabecera_comentarios, null);
            // The header with the cabecera text goes in first, above the other children of
            // ly_comments.
            ViewGroup container_comments = rootView.findViewById(R.id.ly_comments);
            container_comments.addView(cabecera, 0);

            TextView text = cabecera.findViewById(R.id.tv_cabecera_comentarios);
            text.setText(getArguments().getString("cabecera"));

            View bt_send_comment = rootView.findViewById(R.id.bt_com_main);
            bt_send_comment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EditText editText = rootView.findViewById(R.id.et_com_main);
                    String comment = editText.getText().toString();
                    editText.getText().clear();
                    // Thread post: position -1, the token parsed from the loaded page and the
                    // thread id.
                    postComment(comment, -1, token, getArguments().getLong("id", 0));
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {

        // Stops a pending load from calling showComments after the view is gone.
        if (loadTask != null)
            loadTask.cancel(true);

        super.onDestroyView();
    }

    /**
     * Fetches a comments page, reads its CSRF token and parses its comments in the background. The
     * result code reaches onPostExecute on the UI thread.
     */
    private class CommentsLoadTask extends AsyncTask<String, Void, Integer> {

        private HttpRequest http = new HttpRequest();
        private ArrayList<Comment> comments;

        protected Integer doInBackground(String... url) {

            String body;

            http.enableJsonParsing();
            int response = http.fetch(url[0]);

            if (response != 0)
                return response;

            body = http.getBody();


            // 29 is the length of the meta tag prefix, so the token starts right after content=".
            // The field changes only when a closing "/> is found past that start.
            int iniPos = body.indexOf("<meta name=\"_token\" content=\"") + 29;
            int finPos = body.indexOf("\"/>", iniPos);
            if (finPos > iniPos) {
                token = body.substring(iniPos, finPos);
            }

            PageParser parser = new PageParser();
            comments = parser.parseComments(body);

            return response;
        }

        protected void onPostExecute(Integer response) {

            // Code 0 shows the parsed comments, and any other code shows its ErrorMessages text.
            if (response == 0)
                showComments(comments);
            else
                Toast.makeText(getActivity(), ErrorMessages.getMessage(getActivity(), response), Toast.LENGTH_SHORT).show();

            // Code 5 also logs out through Utils, handing it an intent for ActividadLogin with the
            // content URL as its data.
            if (response == 5) {
                Intent intent = new Intent(getActivity(), ActividadLogin.class);
                intent.setData(Uri.parse(activity.url));
                Utils.forActivity(getActivity()).logout(intent);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (http != null)
                http.disconnect();
        }
    }
}
