/*
 * Preference dialog where the user reorders video servers by long-press drag, with each server's
 * position saved as an int preference keyed by its name. MyAdapter builds the starting order from
 * the servidores string array, placing each name at its stored index (its array index by default).
 * The drag manager reorders mItems through onMoveItem. "Guardar" writes index i for entry i,
 * "Cerrar" discards, and onDialogClosed does nothing, so saving happens only in the positive
 * button handler.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Servers.VideoServer;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ServerOrderPreferenceDialog extends PreferenceDialogFragmentCompat {


    public static ServerOrderPreferenceDialog newInstance(Preference preference) {
        final ServerOrderPreferenceDialog fragment = new ServerOrderPreferenceDialog();
        final Bundle bundle = new Bundle(1);
        // "key" is the argument name PreferenceDialogFragmentCompat reads to find its preference.
        bundle.putString("key", preference.getKey());
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstance){
        View view = getActivity().getLayoutInflater().inflate(R.layout.preference_servidores_orden, null, false);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.rv_servidores);

        final RecyclerViewDragDropManager rvDragDropManager = new RecyclerViewDragDropManager();

        // Dragging begins after a long press rather than as soon as the finger moves.
        rvDragDropManager.setInitiateOnMove(false);
        rvDragDropManager.setInitiateOnLongPress(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final MyAdapter adapter = new MyAdapter(getActivity());

        // The RecyclerView gets the manager's wrapper, which forwards to MyAdapter and calls its
        // drag callbacks.
        recyclerView.setAdapter(rvDragDropManager.createWrappedAdapter(adapter));

        rvDragDropManager.attachRecyclerView(recyclerView);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.pref_servidores_orden_guide))
                .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences pref =
                                PreferenceManager.getDefaultSharedPreferences(MyAPP.getInstance().getBaseContext());
                        // Stores position i under each server's name. If the third server was
                        // dragged to the top, its name gets 0 and the former first gets 1. Each
                        // value is written through its own edit().apply().
                        for (int i = 0;i<adapter.mItems.size();i++){
                            pref.edit().putInt(adapter.mItems.get(i).text, i).apply();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(view)
            .create();
    }


    /**
     * Left empty because saving is done in the Guardar click handler.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
    }

    /**
     * id comes from VideoServer.getServerNumber and serves as the stable item id; text is both the
     * shown label and the preference key.
     */
    static class Server {
        public final long id;
        public final String text;
        public Server(long id, String name) {
            this.id = id;
            text = name;
        }
    }

    static class MyAdapter extends RecyclerView.Adapter<ViewHolder> implements DraggableItemAdapter<ViewHolder> {
        List<Server> mItems;

        public MyAdapter(Activity activity) {
            // Stable ids let the drag manager follow a row while it moves.
            setHasStableIds(true);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyAPP.getInstance().getBaseContext());

            // The array has 12 slots indexed by saved position, and unsaved names fall back to
            // their array index. With names A, B, C where B saved 0 and A saved 1, the slots
            // become B, A, C. Null slots are skipped so gaps close up. Two names with the same
            // saved index leave only the later one, and an index of 12 or more throws.
            mItems = new ArrayList<>(12);

            String[] server_list = activity.getResources().getStringArray(R.array.servidores);
            Server[] servers = new Server[12];

            for(int i = 0; i<server_list.length;i++) {
                servers[pref.getInt(server_list[i], i)] = new Server(VideoServer.getServerNumber(server_list[i]), server_list[i]);
            }
            for (Server s: servers        ) {if(s!=null)mItems.add(s);}
        }

        @Override
        public long getItemId(int position) {
            // The server number is the stable id, so these must differ between servers.
            return mItems.get(position).id;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.elemento_servidor, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Server item = mItems.get(position);

            // set text
            holder.textView.setText(item.text);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            Server item = mItems.remove(fromPosition);
            mItems.add(toPosition, item);
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            return true;
        }

        @Override
        public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
            // A drag may start from any point of any row.
            return true;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
            return null;
        }
    }

    /**
     * Extends the library's draggable holder so the drag manager can keep its drag state on each
     * row.
     */
    static class ViewHolder extends AbstractDraggableItemViewHolder {
        TextView textView;

        public ViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.tv_servidor);
        }
    }
}
