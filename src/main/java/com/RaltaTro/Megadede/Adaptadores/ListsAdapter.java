/*
 * Shows the owner's lists, held in a SparseArray supplied by ListsCallback, below a fixed "new
 * list" row at position 0. Adapter position n maps to SparseArray index n-1, so list rows use
 * valueAt while the new-list row binds with null. Each list row shows its counts and a toggle for
 * the list's status. A toggle click reports the list id with +1 or -1, and a tap on the new-list
 * row asks the owner to create one.
 */
package com.RaltaTro.Megadede.Adaptadores;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Elementos.Lista;

public class ListsAdapter extends RecyclerView.Adapter<ListsAdapter.ListViewHolder> {

    /**
     * All list data is read through the callback on each call, so the adapter keeps no copy of its
     * own.
     */
    private ListsCallback callback;

    public ListsAdapter(ListsCallback callback, Activity activity) {
        this.callback = callback;
    }


    @Override
    public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
        // Position 0 is the "new list" entry, lists start at position 1
        holder.bind(position == 0 ? null: callback.getLists().valueAt(position-1));
    }

    public int getPositionOfKey(int key) {
        // Returns the SparseArray index, which is one less than the adapter position, or a
        // negative value when the key is absent.
        return callback.getLists().indexOfKey(key);
    }

    public Lista getListAt(int location) {
        // Looks the list up by key, not by index.
        return callback.getLists().get(location);
    }

    @Override
    public int getItemCount() {
        // A null SparseArray still leaves the new-list row.
        if( callback.getLists() == null) return 1;
        return callback.getLists().size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return callback.getLists().get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the new-list row and type 0 is a list.
        return position == 0 ? 1 : 0;
    }

    @NonNull
    @Override
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layout = viewType == 0 ? R.layout.elemento_add_to_list : R.layout.elemento_new_list;
        v = inflater.inflate(layout, parent, false);
        return new ListViewHolder(v, viewType);
    }

    class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ToggleButton addedToggle;

        TextView nameView;
        TextView seriesCountView;
        TextView moviesCountView;
        TextView followersView;

        int viewType;

        ListViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            // Only list rows wire up these views; the new-list row listens on its root and keeps
            // them null.
            if (viewType == 0) {
                nameView = itemView.findViewById( R.id.tv_lista_nombre );
                seriesCountView = itemView.findViewById( R.id.tv_lista_num_series );
                moviesCountView = itemView.findViewById( R.id.tv_lista_num_pelis );
                followersView = itemView.findViewById( R.id.tv_lista_followers);
                addedToggle = itemView.findViewById( R.id.tb_added_to_list );
                addedToggle.setOnClickListener( this );
            } else itemView.setOnClickListener( this );
        }

        void bind(Lista lista) {
            if (viewType == 0) {
                nameView.setText( lista.getTitle() );
                // A recycled row may have hidden these views for an earlier list.
                seriesCountView.setVisibility( View.VISIBLE );
                moviesCountView.setVisibility( View.VISIBLE );
                // The singular and empty cases overwrite this plural text: 1 series gives "1
                // serie", and 0 hides the series view.
                seriesCountView.setText( lista.getSeries() + " series" );
                if (lista.getSeries() == 1) seriesCountView.setText( lista.getSeries() + " serie" );
                if (lista.getSeries() == 0) seriesCountView.setVisibility( View.GONE );

                moviesCountView.setText( lista.getMovies()+ " películas" );

                if (lista.getMovies() == 1) moviesCountView.setText( lista.getMovies() + " película" );
                // With no movies, the movie line shows "Lista vacía" when there are no series
                // either, and is hidden otherwise.
                if (lista.getMovies() == 0) {
                    if (lista.getSeries() == 0) {
                        moviesCountView.setText( "Lista vacía" );
                    } else {
                        moviesCountView.setVisibility( View.GONE );
                    }
                }
                followersView.setText( lista.getFollows() + " Seguidores" );
                if ( lista.getFollows() == 1 ) followersView.setText( lista.getFollows() + " Seguidor" );

                // Status 1 checks the toggle; any other value clears it.
                addedToggle.setChecked( lista.getStatus() == 1 );
            }
        }

        @Override
        public void onClick(View v) {
            // The new-list row registers its root, whose class matches here. List rows register
            // only the toggle, which reaches the else branch unless its class equals the row
            // root's.
            if (v.getClass().equals( itemView.getClass() )){
                callback.onNewListClicked();
            } else {
                // The toggle has already flipped, so a checked toggle sends 1 and an unchecked one
                // sends -1. The Lista's status is not updated here, so the next bind sets the
                // toggle from whatever getStatus then returns.
                short add = addedToggle.isChecked() ? (short) 1 : (short)-1;
                callback.onListToggled( callback.getLists().valueAt( getAdapterPosition() - 1 ).getId(), add );
            }
        }
    }

    public interface ListsCallback {
        SparseArray<Lista> getLists();
        void onNewListClicked();
        void onListToggled(long id, short added);
    }
}
