/*
 * Dialog that asks for a list title and description, then posts them with the page token to create
 * a list. newInstance packs the token into the arguments, plus the item id and tipo only when both
 * are given. onCreateDialog reads the arguments back, using 0 for a missing id or tipo. Pressing
 * Crear checks the title and starts createList on the thread pool. Its onPostExecute either hands
 * the item to the new list and dismisses, or shows the message for the returned code.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.network.HttpRequest;

import org.json.JSONObject;

public class NewListDialogFragment extends DialogFragment {
    /**
     * id and tipo stay 0 when no item was passed, and id 0 turns off both the list-id parsing and
     * the follow-up call.
     */
    int id, tipo;
    String token;

    public static NewListDialogFragment newInstance(String token, @Nullable Integer id, @Nullable Integer tipo) {
        Bundle args = new Bundle(3);
        args.putString("token", token);
        // Only a complete pair is stored, so id keeps its default 0 unless both values exist.
        if (id != null && tipo != null) {
            args.putInt("id", id);
            args.putInt("tipo", tipo);
        }
        NewListDialogFragment frg = new NewListDialogFragment();
        frg.setArguments(args);
        return frg;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragmento_dialogo_new_list, null, false);
        final EditText etTitulo = (EditText) v.findViewById(R.id.et_newlist_title);
        final EditText etDescr = (EditText) v.findViewById(R.id.et_newlist_description);
        final TextInputLayout lyTitulo = (TextInputLayout) v.findViewById(R.id.il_newlist_titulo);
        Bundle args = getArguments();
        if (args != null) {
            token = args.getString("token");
            id = args.getInt("id", 0);
            tipo = args.getInt("tipo", 0);
        }
        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Nueva lista")
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Crear", null)
                .setView(v)
                .create();
        // The positive button gets its own click listener once the dialog shows, because
        // AlertDialog dismisses after any builder-set button click; this way an empty title keeps
        // the dialog open with an error.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String newListTitle = etTitulo.getText().toString();
                        if (TextUtils.isEmpty(newListTitle)) {
                            lyTitulo.setError("El titulo no puede estar vacío!");
                            requestFocus(lyTitulo);
                        } else {
                            // Params go in as title, then description, so doInBackground sends
                            // params[0] as nombre and params[1] as descripcion.
                            new createList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newListTitle, etDescr.getText().toString());
                        }
                    }
                });
            }
        });
        return dialog;
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only if the field actually took focus.
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private class createList extends AsyncTask<String, Integer, Integer> {
        /**
         * Set in doInBackground and read in onPostExecute, only when id != 0.
         */
        long list_id;

        @Override
        protected Integer doInBackground(String... params) {
            int code = 0;
            HttpRequest request = new HttpRequest();
            request.setPostData(new Uri.Builder()
                    .appendQueryParameter("descripcion", params[1])
                    .appendQueryParameter("nombre", params[0])
                    .appendQueryParameter("_token", token)
                    .build().getEncodedQuery());
            // A result of 0 is treated as success; any other code goes unchanged to the error
            // toast.
            code = request.fetch("https://www.megadede.com/listas/create");
            if (code == 0) {
                try {
                    JSONObject response = new JSONObject(request.getBody());
                    if (id != 0) {
                        String html = response.getJSONObject("after").getString("content");
                        // The new list id lies between data-id=" and the next "> in the returned
                        // HTML; for example, content <li data-id="42"> starts just past the
                        // 9-character marker and yields 42.
                        list_id = Long.parseLong(html.substring(html.indexOf("data-id=\"") + 9, html.indexOf("\">")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unparseable JSON or HTML, or a non-numeric id, turns a successful request
                    // into code 4.
                    code = 4;
                }
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer exitcode) {
            super.onPostExecute(exitcode);
            if (exitcode == 0) {
                if (id != 0)
                    Utils.toggleMediaInList(id, list_id, tipo, (short) 1, token);
                dismiss();
            } else {
                Toast.makeText(getActivity(), ErrorMessages.getMessage(getActivity(), exitcode), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
