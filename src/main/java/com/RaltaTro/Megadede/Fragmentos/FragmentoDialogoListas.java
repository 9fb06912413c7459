/*
 * Shows the user's lists so a media item can be added to or removed from each, and offers to
 * create a new list. onCreateDialog maps tipo 0 to 5 and any other value to 4, then builds the
 * popup URL and runs getAddToList. That task fetches the page with the CSRF token, splits it into
 * list chunks and parses each into a SparseArray keyed by list id. On success the array replaces
 * listas and the adapter is refreshed; getArrayList exposes listas through the listener interface.
 * onAddClicked sends a change and updates the counts locally, while onNewListClicked opens
 * FragmentoDialogoNewList and closes this dialog.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import com.RaltaTro.Megadede.Adapters.AdapterAddToList;
import com.RaltaTro.Megadede.Elementos.Lista;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;

public class FragmentoDialogoListas extends DialogFragment implements AdapterAddToList.listaClickListener {
    public AdapterAddToList adapterAddToList;
    /**
     * Starts empty, so getArrayList never returns null before the fetch finishes.
     */
    private SparseArray<Lista> listas = new SparseArray<>();
    /**
     * After onCreateDialog, tipo holds the converted code (5 or 4), not the value passed in;
     * onAddClicked treats 5 as series.
     */
    int id, tipo;
    String token;

    public static FragmentoDialogoListas newInstance(int id, int tipo, String token) {
        Bundle args = new Bundle(3);
        args.putInt("id", id);
        args.putInt("tipo", tipo);
        args.putString("token", token);
        FragmentoDialogoListas frg = new FragmentoDialogoListas();
        frg.setArguments(args);
        return frg;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapterAddToList = new AdapterAddToList(this, getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragmento_dialogo_listas, null, false);
        ((RecyclerView) view.findViewById(R.id.rv_add_to_list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) view.findViewById(R.id.rv_add_to_list)).setAdapter(adapterAddToList);

        Bundle args = getArguments();
        // Without arguments nothing is fetched, and the dialog shows an empty list.
        if (args != null) {
            token = args.getString("token");
            tipo = args.getInt("tipo");
            if (tipo == 0)
                tipo = 5;
            else
                tipo = 4;
            id = getArguments().getInt("id");
            // Example: id 123 with tipo 0 gives ".../addmediapopup/5/123".
            String url = "https://www.megadede.com/listas/addmediapopup/" + tipo + "/" + id;
            new getAddToList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, token);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle("Guardar en la lista")
                .setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(view)
                .create();
    }

    @Override
    public void onAddClicked(long id, short added) {
        // added is summed straight into the count, so a positive value raises it and a negative
        // one lowers it. Example: 3 series plus added 1 gives 4, with status 1.
        Utils.addToList(this.id, id, tipo, added, token);
        Lista lista = adapterAddToList.getItemWithPosition((int) id);
        if (tipo == 5) { // Series
            lista.setSeriesNum(lista.getSeriesNum() + added);
        } else {
            lista.setPelisNum(lista.getPelisNum() + added);
        }
        if (added > 0)
            lista.setStatus(1);
        else
            lista.setStatus(0);
        adapterAddToList.notifyItemChanged(adapterAddToList.getItemPosition((int) id) + 1);
    }

    @Override
    public void onNewListClicked() {
        // Hands over the token, media id and converted tipo before closing this dialog.
        FragmentoDialogoNewList.newInstance(token, id, tipo).show(getActivity().getSupportFragmentManager().beginTransaction(), "newList");
        dismiss();
    }

    private class getAddToList extends AsyncTask<String, Integer, SparseArray<Lista>> {
        /**
         * 0 means success. Any other code leaves listas unchanged in onPostExecute.
         */
        int exitcode = 0;

        @Override
        protected SparseArray<Lista> doInBackground(String... params) {
            SparseArray<Lista> list = new SparseArray<>();
            HttpRequest request = new HttpRequest();
            request.setCsrfToken(params[1]);
            exitcode = request.fetch(params[0]);
            if (exitcode != 0)
                return new SparseArray<>(0);
            // Chunks that Lista.fromHtml cannot turn into a Lista come back null and are skipped.
            String[] html_array = request.getBody().split("<div class=\"lista model\" data-model=\"10\"");
            for (String html : html_array) {
                Lista lista = Lista.fromHtml(html);
                if (lista != null)
                    list.append((int) lista.getId(), lista);
            }
            return list;
        }

        @Override
        protected void onPostExecute(SparseArray<Lista> lista) {
            super.onPostExecute(lista);
            if (exitcode == 0) {
                listas = lista;
                adapterAddToList.notifyDataSetChanged();
            }
        }
    }

    @Override
    public SparseArray<Lista> getArrayList() {
        return listas;
    }
}
