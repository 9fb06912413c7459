/*
 * Shows a dialog listing the user's lists so the current title can be added to or removed from
 * each one. onCreateDialog reads the id, type and token arguments, attaches a ListsAdapter that
 * reads its data back through getLists, and starts ListLoadTask. ListLoadTask fetches the list
 * page off the main thread, splits it into per-list blocks and parses each into a Lista keyed by
 * its id. If the fetch succeeds, items is replaced and the adapter refreshed. Toggles from the
 * adapter come back through onListToggled, and the new-list button hands off to
 * NewListDialogFragment.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.Adaptadores.ListsAdapter;
import com.RaltaTro.Megadede.Elementos.Lista;
import com.RaltaTro.Megadede.network.HttpRequest;

public class AddToListDialogFragment extends DialogFragment implements ListsAdapter.ListsCallback {
    /**
     * Keyed by list id. getLists returns whatever this field holds when it is called, so replacing
     * the reference in onPostExecute is how fresh data reaches the adapter.
     */
    private SparseArray<Lista> items = new SparseArray<>();


    /**
     * The keys written here must match the ones read in onCreateDialog; note the type is stored
     * under "tipo".
     */
    public static AddToListDialogFragment newInstance(int id, int type, String csrfToken){
        Bundle args = new Bundle(3);
        args.putInt("id", id);
        args.putInt("tipo", type);
        args.putString("token", csrfToken);
        AddToListDialogFragment fragment = new AddToListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ListsAdapter adapter;
    int mediaType, contentId;
    String token;

    @Override
    public SparseArray<Lista> getLists() {
        return items;
    }

    @Override
    public void onListToggled(long id, short toInsert) {
        Utils.toggleMediaInList(contentId, id, mediaType, toInsert, token);
        Lista listItem = adapter.getListAt((int)id);
        if (mediaType == 5) listItem.setSeries(listItem.getSeries() + toInsert);
        else listItem.setMovies(listItem.getMovies() + toInsert);
        if(toInsert > 0) listItem.setStatus(1); else listItem.setStatus(0);
        // adapter positions are offset by one from the list positions
        adapter.notifyItemChanged(adapter.getPositionOfKey((int) id)+1);
    }

    @Override
    public void onNewListClicked() {
        // The new dialog is shown through the activity's fragment manager, so it does not depend
        // on this fragment, which is dismissed right after.
        NewListDialogFragment fragment = NewListDialogFragment.newInstance(token, contentId, mediaType);
        fragment.show(getActivity().getSupportFragmentManager().beginTransaction(), "newList");
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The adapter must exist before the load task can finish, because onPostExecute calls
        // notifyDataSetChanged on it.
        adapter = new ListsAdapter(this, getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragmento_dialogo_listas, null, false);
        ((RecyclerView) view.findViewById(R.id.rv_add_to_list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) view.findViewById(R.id.rv_add_to_list)).setAdapter(adapter);
        Bundle args = getArguments();
        // Without arguments nothing is loaded and the dialog shows an empty list.
        if(args != null) {
            token = args.getString("token");
            mediaType = args.getInt("tipo");
            // A "tipo" of 0 becomes 5 and any other value becomes 4. The converted value goes into
            // the request path and also decides in onListToggled whether the series or the movies
            // counter changes.
            mediaType = mediaType == 0 ? 5 : 4;
            contentId = getArguments().getInt("id");
            String url = "https://www.megadede.com/listas/addmediapopup/" + mediaType + "/" + contentId;
            // Uses the thread pool so the load does not queue behind other AsyncTasks on the
            // serial executor; the url is param 0 and the token is param 1.
            new ListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, token);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Guardar en la lista");
        builder.setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    private class ListLoadTask extends AsyncTask<String, Integer, SparseArray<Lista>>{
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask always runs
         * afterwards on the main thread.
         */
        int status = 0;
        @Override
        protected SparseArray<Lista> doInBackground(String... urls){
            SparseArray<Lista> result = new SparseArray<>();
            HttpRequest request = new HttpRequest();
            request.setCsrfToken(urls[1]);
            status = request.fetch(urls[0]);
            // Any nonzero fetch result yields an empty array, and onPostExecute then leaves items
            // unchanged.
            if(status != 0) return new SparseArray<>(0);
            // Each chunk after a separator holds one list's markup, and the first chunk is the
            // text before the first list; any chunk for which parse returns null is skipped.
            String blocks[] = request.getBody().split("<div class=\"lista model\" data-model=\"10\"");
            for(String cad : blocks){
                Lista list = Lista.parse(cad);
                // append is fastest when ids arrive in ascending order, and a repeated id replaces
                // the earlier entry.
                if(list != null) result.append((int) list.getId(), list);
            }
            return result;
        }

        @Override
        protected void onPostExecute(SparseArray<Lista> lists) {
            super.onPostExecute(lists);
            if(status == 0){
                items = lists;
                adapter.notifyDataSetChanged();
            }
        }

    }
}
