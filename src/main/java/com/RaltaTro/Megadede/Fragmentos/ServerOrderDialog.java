/*
 * Lets the user reorder the video servers by long-press dragging and saves that order into the
 * default SharedPreferences. onCreateDialog builds an AlertDialog around a RecyclerView whose
 * ServerListAdapter is wrapped by a drag-drop manager. The adapter reads each server's saved
 * position, keyed by its name and defaulting to its index in the servidores array, and lays the
 * servers out in that order. Drags reorder the adapter's list through onMoveItem. "Guardar" writes
 * each item's current index back under its name, while "Cerrar" and onDialogClosed write nothing,
 * so a reorder persists only through the positive button.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Servers.VideoServer;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ServerOrderDialog extends PreferenceDialogFragmentCompat {

    /**
     * The preference key goes into the arguments under "key", which PreferenceDialogFragmentCompat
     * reads to find the preference it serves.
     */
    public static ServerOrderDialog newInstance(Preference pref) {
        ServerOrderDialog dialog = new ServerOrderDialog();

        Bundle args = new Bundle(1);
        args.putString("key", pref.getKey());
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View v = layoutInflater.inflate(R.layout.preference_servidores_orden, null, false);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.rv_servidores);

        // Dragging starts on a long press only, not on a plain move, so the list can still be
        // scrolled by swiping.
        RecyclerViewDragDropManager dragManager = new RecyclerViewDragDropManager();
        dragManager.setInitiateOnMove(false);
        dragManager.setInitiateOnLongPress(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is final so the positive-button listener can read its items when clicked,
        // which is the order after any drags.
        final ServerListAdapter adapter = new ServerListAdapter(getActivity());
        // The RecyclerView gets the wrapped adapter, which passes drag events on to
        // ServerListAdapter's callbacks; attachRecyclerView comes after setAdapter.
        recyclerView.setAdapter(dragManager.createWrappedAdapter(adapter));
        dragManager.attachRecyclerView(recyclerView);

        //Create the alert
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.pref_servidores_orden_guide));
        builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same default preferences file that the adapter constructor reads, so
                // saved indices come back as positions on the next open.
                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(MyAPP.getInstance().getBaseContext());

                // Example: a list [X, Y, Z] stores X=0, Y=1, Z=2. Each put uses a new editor whose
                // apply writes asynchronously.
                for(int i = 0; i < adapter.items.size(); i++)
                    sPref.edit().putInt(adapter.items.get(i).serverName, i).apply();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(v);

        return builder.create();
    }

    /**
     * Keeps the servers in display order. That order comes from preferences when the adapter is
     * built and changes with each drag.
     */
    static class ServerListAdapter extends RecyclerView.Adapter<ServerViewHolder> implements DraggableItemAdapter<ServerViewHolder> {
        /**
         * Holds the display order. onMoveItem changes it and the save button reads it.
         */
        List<ServerItem> items;

        public ServerListAdapter(Activity activity) {
            super();
            // With stable ids the RecyclerView identifies rows by getItemId, so each server's
            // number must be unique.
            setHasStableIds(true);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyAPP.getInstance().getBaseContext());

            // The 12 slots of inter bound the positions. A stored or default position outside
            // 0..11 throws ArrayIndexOutOfBoundsException. Two servers with the same position
            // share a slot, and the later one overwrites the earlier, which then disappears from
            // the list.
            this.items = new ArrayList<>(12);
            String[] allServers = activity.getResources().getStringArray(R.array.servidores);

            ServerItem[] inter = new ServerItem[12];

            //First we add all items to the array in the order it is stored on (or it would be in place by default)
            for(int i = 0; i < allServers.length; i++) {
                // Example: saved A=2, B=0, C=1 gives inter [B, C, A, null, …], and the list
                // becomes [B, C, A].
                inter[preferences.getInt(allServers[i], i)] = new ServerItem(VideoServer.getServerNumber(allServers[i]), allServers[i]);
            }

            //Then we finally add to the server list those who have a value set (or are not null.)
            for(ServerItem itm : inter)
                if(itm != null) this.items.add(itm);
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            // Remove, then insert at the target. Example: moving 0 to 2 in [A, B, C] removes A to
            // give [B, C], then inserts it at 2 to give [B, C, A].
            ServerItem item = this.items.remove(fromPosition);
            this.items.add(toPosition, item);
        }

        @Override
        public boolean onCheckCanDrop(int fromPosition, int toPosition) {
            // Any drop target is accepted.
            return true;
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean dropped) {}

        @Override
        public void onItemDragStarted(int position) {

        }

        @Override
        public boolean onCheckCanStartDrag(ServerViewHolder holder, int itemPosition, int x, int y) {
            // Any row can start a drag from any touch point.
            return true;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(ServerViewHolder holder, int itemPosition) {
            // Returning null puts no range limit on where an item may be dragged.
            return null;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * With stable ids on, ids must differ between rows. They come from getServerNumber, so two
         * servers resolving to the same number would collide.
         */
        @Override
        public long getItemId(int position) {
            return this.items.get(position).serverId;
        }

        @Override
        public void onBindViewHolder(ServerViewHolder holder, int position) {
            ServerItem item = this.items.get(position);
            holder.nameView.setText(item.serverName);
        }

        @Override
        public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates against the parent for its layout params without attaching, since the
            // RecyclerView adds the view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_servidor, parent, false);
            return new ServerViewHolder(v);
        }
    }

    /**
     * Extends the library's draggable holder so the drag manager can track each row's drag state.
     */
    static class ServerViewHolder extends AbstractDraggableItemViewHolder {

        TextView nameView;

        public ServerViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_servidor);
        }
    }

    /**
     * The server number serves as the stable row id. The name is both the displayed text and the
     * preferences key for the saved position.
     */
    static class ServerItem {
        public final long serverId;
        public final String serverName;

        public ServerItem(long serverId, String serverName) {
            this.serverId = serverId;
            this.serverName = serverName;
        }
    }
}
